package api;

/** Stand-in for Play services' Api.ApiOptions marker. */
public interface ApiOptions {
}
