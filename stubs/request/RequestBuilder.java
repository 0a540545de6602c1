package request;

/** Stand-in for Play services' API call builder: the payload and the method code. */
public final class RequestBuilder {
    public Object payload;
    public int requestCode;

    public static RequestBuilder create() {
        return new RequestBuilder();
    }

    public RequestBuilder build() {
        if (payload == null) throw new IllegalArgumentException("execute parameter required");
        return this;
    }
}
