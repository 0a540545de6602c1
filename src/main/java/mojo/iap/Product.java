package mojo.iap;

/** A product of the store: the game's name for it, the store's SKU, and its price text once the store has told it. */
public class Product {
    /** Every product, as the PurchaseManager record lists them. */
    public static Product[] products = new Product[0];
    public final String name;
    public final String sku;
    public String price;

    public Product(String name, String sku) {
        this.name = name;
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public static Product findProductByName(String name) {
        for (Product p : products) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    public static Product findProductBySKU(String sku) {
        for (Product p : products) {
            if (p.sku.equals(sku)) return p;
        }
        return null;
    }
}
