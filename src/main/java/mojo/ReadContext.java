package mojo;

/** State shared by the records of one object-table read (DataReader.context). */
public final class ReadContext {
}
