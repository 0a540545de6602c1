package mojo.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PaidBilling;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import mojo.DataReader;
import mojo.EventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The product list record, and purchases and restores through the billing service. */
public class PurchaseServiceTest {
    final ArrayList<Object[]> events = new ArrayList<>();
    final EventListener recorder = (code, source, data) -> events.add(new Object[]{code, source, data});

    static void writeStrings(ByteArrayOutputStream out, String... texts) {
        out.write(texts.length);
        for (String s : texts) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(0);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
    }

    @Before
    public void readProducts() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeStrings(out, "trial", "tier1");
        writeStrings(out, "app.trial", "app.tier1");
        new PurchaseManager().readDatum(new DataReader(out.toByteArray()));
    }

    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    @Test
    public void productsAreFoundByNameAndBySku() {
        assertEquals("app.tier1", Product.findProductByName("tier1").sku);
        assertEquals("trial", Product.findProductBySKU("app.trial").getName());
        assertNull(Product.findProductByName("tier3"));
    }

    @Test
    public void unpaidPurchaseFailsAndRestoreFindsNothing() {
        PurchaseService service = new PurchaseService();
        service.ensureListener(recorder);
        service.ensureListener(recorder);
        service.open();
        assertTrue(service.isOpen());
        assertEquals(1, events.size());
        assertEquals(2, events.get(0)[0]);
        assertSame(service, events.get(0)[1]);

        service.requestPurchase("app.trial");
        PurchaseResult result = (PurchaseResult) events.get(1)[2];
        assertEquals(5, events.get(1)[0]);
        assertTrue(result.status != 0);
        assertEquals("app.trial", result.sku);
        assertEquals("trial", result.productId);

        service.requestRestore(false);
        assertEquals(2, events.size());
    }

    @Test
    public void paidPurchaseSucceedsAndIsRestored() {
        PaidBilling.set(true);
        PurchaseService service = new PurchaseService();
        service.addListener(recorder);
        service.open();
        service.requestPurchase("app.tier1");
        assertEquals(0, ((PurchaseResult) events.get(1)[2]).status);
        service.requestRestore(false);
        PurchaseResult restored = (PurchaseResult) events.get(2)[2];
        assertEquals(0, restored.status);
        assertEquals("tier1", restored.productId);
    }
}
