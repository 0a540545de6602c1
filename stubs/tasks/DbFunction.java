package tasks;

/** Stand-in for datatransport's database function: a step run on an open database. */
public interface DbFunction {
    Object apply(Object database);
}
