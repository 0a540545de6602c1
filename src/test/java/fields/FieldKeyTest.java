package fields;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A Drive metadata field key prints as its name; the one-name constructor refuses null. */
public class FieldKeyTest {
    @Test
    public void keyPrintsAsItsFieldName() {
        assertEquals("title", new FieldKey("title") {}.toString());
        assertEquals("size", new FieldKey("size", Arrays.asList("a"), Arrays.asList("b")) {}.toString());
    }

    @Test(expected = NullPointerException.class)
    public void nullNameIsRefused() {
        new FieldKey(null) {};
    }
}
