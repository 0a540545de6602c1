/*
 * Offers a purchase of the product named "trial" and reports the outcome. readDatum loads the
 * localized text lines, and buildScene shows the first line as a header and the rest as focusable
 * buttons. The confirm command checks the store, then defers the actual request to run() through
 * Engine.invokeLater. The purchase service later notifies handleEvent with the result, which
 * clears the trial flag on success and shows a message while a request from this screen is
 * pending. stop() clears that pending state.
 */
package app.screen;

import mojo.Engine;
import mojo.Application;
import mojo.Base;
import mojo.DataReader;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseResult;
import mojo.iap.PurchaseService;

import app.ui.Fonts;
import app.text.Font;
import app.draw.TextUtil;
import app.ui.FlexLayout;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.ScrollGroup;
import app.ui.WidgetGroup;

public final class TrialPurchaseScreen extends BaseScreen {

    /**
     * Filled by readDatum: entry 0 is the header and later entries are body lines. It must be
     * non-null with at least one entry before buildScene runs.
     */
    public String[] options;
    public String pendingSku;

    @Override
    public final void buildButtons(RootWidget root) {
        addImageButton(root, 2, Base.NLS("NO"), null, -1);
        addNavButton(root, 1, Base.NLS("YEP!"), null);
    }

    @Override
    public final void buildScene(RootWidget root, WidgetGroup frame) {
        int screenWidth = Fonts.dialogInset;
        int margin = percentOfWidth(Fonts.dialogSidePercent);
        setLayout(frame, screenWidth, margin, 96, margin);
        ScrollGroup layout = new ScrollGroup();
        layout.margins = LayoutParams.FILL;
        layout.addListener(this);
        frame.addChild(layout);
        layout.layout = new FlexLayout(Fonts.dialogSpacing, 2);
        LayoutParams headerParams = getCachedTile(0, 3);
        LayoutParams buttonParams = getCachedTile(1, 3);
        Font candyFont = Fonts.bodyFont;
        Font headerFont = Fonts.headerFont;
        addButton(layout, this.options[0], headerFont, Fonts.headerColor, headerParams);
        for (int i = 1; i < this.options.length; i++) {
            String option = this.options[i];
            // Blank entries are skipped, so empty lines in the data add no buttons.
            if (!TextUtil.isBlank(option))
                addFocusableButton(layout, option, candyFont, Fonts.bodyColor, buttonParams);
        }
    }

    @Override
    public final void onWidgetEvent(int command, Object data) {
        // Only the low byte selects the command.
        switch (command & 255) {
            case 1:
                Product purchase = Product.findProductByName("trial");
                PurchaseService billingService = Platform.getPurchaseService();
                // Any missing piece shows the unavailable message and leaves pendingSku untouched,
                // so no request is made.
                if (purchase == null || billingService == null || !billingService.canMakePayments()) {
                    showMessage(Base.NLS("Service Unavailable"), false);
                    return;
                }
                showMessage(Base.NLS("Requesting Purchase..."), true);
                pendingSku = purchase.sku;
                // The request runs later in run(), after this event handling returns, and
                // pendingSku carries the SKU across.
                Engine.invokeLater(this);
                return;
            case 2:
                close();
                break;
        }
    }

    @Override
    public final void start() {
        super.start();
        popOverlay();
    }

    @Override
    public final void readDatum(DataReader in) {
        showBackground = true;
        // The whole array read from the data is localized with Base.NLS.
        options = Base.NLS(in.readStringArray());
    }

    @Override
    public final void run() {
        PurchaseService billingService = Platform.getPurchaseService();
        // run() relies on pendingSku having been set in onWidgetEvent just before it was
        // scheduled.
        billingService.requestPurchase(pendingSku);
    }

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        // Tapping the message overlay closes the screen.
        if (source == overlay) {
            close();
        } else if (source instanceof PurchaseService) {
            if (eventType == 5) {
                PurchaseResult payment = (PurchaseResult) data;
                if ("trial".equals(payment.productId)) {
                    // Status 0 counts as success, and any other status counts as failure.
                    boolean purchased = payment.status == 0;
                    // The flag is cleared for every successful trial result, even when this screen
                    // did not request the purchase.
                    if (purchased)
                        Application.instance.setFlag(Fonts.trialFlag, false);

                    // pendingSku is null when no request came from this screen or after stop(),
                    // and in that case the result is applied without a message.
                    if (pendingSku != null)
                        showMessage(purchased ? Base.NLS("Thank you for your support!") : Base.NLS("Purchase Failed"), false);
                }
            }
        } else {
            super.handleEvent(eventType, source, data);
        }
    }

    @Override
    public final void stop() {
        // Clearing the SKU means results arriving after the screen stops show no message.
        pendingSku = null;
        super.stop();
    }
}
