package listeners;

/** Stand-in for Play services' OnSuccessListener. */
public interface SuccessListener {
    void writeData(Object result);
}
