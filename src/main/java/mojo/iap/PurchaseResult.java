package mojo.iap;

/** The outcome of a purchase or a restored one (event 5): status 0 is success; productId is the product's name. */
public class PurchaseResult {
    public final int status;
    public final String sku;
    public final String productId;

    public PurchaseResult(int status, String sku) {
        this.status = status;
        this.sku = sku;
        Product product = Product.findProductBySKU(sku);
        this.productId = product != null ? product.name : sku;
    }
}
