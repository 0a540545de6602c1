package mojo.iap;

import mojo.DataReader;
import mojo.PoolableObject;

/** The product list (object type 9): a string array of product names, then one of their SKUs in the same order. */
public class PurchaseManager extends PoolableObject {
    @Override
    public void readDatum(DataReader reader) {
        String[] names = reader.readStringArray();
        String[] skus = reader.readStringArray();
        Product[] list = new Product[names.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = new Product(names[i], skus[i]);
        }
        Product.products = list;
    }
}
