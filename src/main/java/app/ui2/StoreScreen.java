/*
 * Reads store card definitions, stacks them vertically and sells tiers through PurchaseService.
 * Each card's event id packs its index above an action byte, which onWidgetEvent splits to call
 * purchaseItem. purchaseItem records pendingSku, shows a waiting message and defers
 * requestPurchase to run through Engine.invokeLater. This screen listens to billing between start
 * and stop; handleEvent dismisses overlays and, for a result matching pendingSku, refreshes prices
 * and announces the bought tier. start fills labels, prices and the panel frame and opens billing
 * if needed; stop disposes labels and unloads the badge texture page.
 */
package app.ui2;

import mojo.Application;
import app.ui.Fonts;
import app.levels.GameActivity;
import app.draw.GridSprite;
import mojo.Base;
import mojo.DataReader;
import mojo.Engine;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.PurchaseResult;
import game.GameApp;
import game.RenderUtils;
import app.screen.BaseScreen;
import app.screen.StringTable;
import app.render.TileSet;
import app.render.TileBatch;
import app.text.Font;
import app.ui.FlexLayout;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.WidgetGroup;

	public final class StoreScreen extends BaseScreen {
		/**
		 * Record layout: a short count, then per card a byte level, two localized strings and an
		 * int. It also publishes storeInstance, which MainMenu switches to.
		 */
		@Override public void readDatum(DataReader r) {
			storeInstance = this;
			int count = r.readShort();
			items = new StoreItem[count];
			for(int i=0; i<count; i ++) {
				StoreItem item = new StoreItem();
				item.levelRequired = r.readByte();
				item.title = Base.NLS(r.readString());
				item.description = Base.NLS(r.readString());
				item.iconId = r.readInt();
				items[i] = item;
			}
			}
		public static StoreScreen storeInstance;
		@Override public void buildButtons(RootWidget buttons) {
			pushScene(buttons);
			}
		@Override public void buildScene(RootWidget scene, WidgetGroup container) {
			setLayout(container, 10, 0, 30, 0);

			WidgetGroup stack = new WidgetGroup();
			FlexLayout layout = new FlexLayout();
			layout.axis = 1;
			layout.childSizes = new int[0];
			layout.spacing = 15;
			stack.layout = layout;
			stack.margins = LayoutParams.create(0, 0);
			for(int i=0; i<items.length; i ++) {
				StoreItem card = items[i];
				card.storeScreen = this;
				card.setEnabled(true);
				Font nameFont = Fonts.large;
				Font hintFont = Fonts.medium;
				// Screens taller than 600 pixels use the larger price font, index 10, instead of
				// 7.
				int priceFontIdx = Engine.height > 600 ? 10 : 7;
				Font priceFont = Font.fonts[priceFontIdx];
				card.nameLabel = nameFont.createState();
				// The card's iconId value is used as the name label colour.
				card.nameLabel.setColor(card.iconId);
				card.hintLabel = hintFont.createState();
				card.hintLabel.setColor(-1);
				card.priceLabel = priceFont.createState();
				// low byte is the action, the rest is the card index
				card.eventId = (i << 8) | 0x02;
				card.addListener(this);
				stack.addChild(card);
				}
			container.addChild(stack);
			}
		public StoreItem[] items;
		public GridSprite panel;
		@Override public void onWidgetEvent(int id, Object data) {
			int action = id & 0xff;
			if(action == 1) {
				close();
				}
			else if(action == 2) {
				purchaseItem(items[id >> 8]);
				}
			}
		@Override public void handleEvent(int source, Object target, Object payload) {
			if(target == overlay) {
				// During a purchase, tapping the overlay only dismisses it; otherwise the
				// overlay's dismissal closes the store.
				if(pendingSku != null) { popOverlay(); return; }
				close();
				return;
				}
			else if(target == billing) {
				if(source == 1) { showMessage(StringTable.getString(51, 0), false); return; }
				if(source == 5) {
					int resultCode = ((PurchaseResult)payload).status;
					String sku = ((PurchaseResult)payload).sku;
					// Results for any other SKU are ignored and leave the overlay up.
					if(pendingSku != null && pendingSku.equals(sku)) {
						popOverlay();
						refreshPrices();
						if(resultCode == 0) {
							Product product = Product.findProductBySKU(sku);
							if(product != null) {
								int tier = GameActivity.parseTier(product.getName());
								if(tier != -1) {
									// String entries are zero-based per tier, so tier 1 uses entry
									// 0 of table 71.
									showMessage(StringTable.getString(71, tier - 1), false);
									}
								}
							}
						}
					return;
					}
				if(source == 2) {
					popOverlay();
					return;
				}
				return; }
		
			super.handleEvent(source, target, payload); }
		public PurchaseService billing;
		public String pendingSku;
		public void purchaseItem(StoreItem item) {
			GameActivity activity = GameActivity.instance;
			// The product name is derived from the card's level; an unknown product makes the
			// purchase a no-op.
			Product product = Product.findProductByName(activity.buildTierLabel(item.levelRequired));
			if(product == null) return;
			pendingSku = product.sku;
			// pendingSku is already set here, so dismissing this message only pops the overlay
			// instead of closing the store.
			if(!billing.canMakePayments()) {
				showMessage(StringTable.getString(51, 0), false);
				return;
			}
			showMessage(StringTable.getString(49, 0), true);
			// The request is issued later in run, after the waiting message is shown.
			Engine.invokeLater(this); }
		public void refreshPrices() {
			for(int i=0; i<items.length; i ++) {
				StoreItem card = items[i];
				String sku = GameActivity.instance.buildTierLabel(card.levelRequired);
				String newPrice = null;
				if(sku != null) {
					Product product = Product.findProductByName(sku);
					if(product != null) newPrice = product.price;
					}
				// Compares nullable prices and touches the label only on change; a missing price
				// shows empty text.
				if(!Platform.equal(card.price, newPrice)) {
					card.price = newPrice;
					card.priceLabel.setText(0, card.price != null ? card.price : "");
					}
				}
			}
		@Override public void run() {
			Platform.getPurchaseService().requestPurchase(pendingSku); }
		public void refreshSelection() {
			}
		@Override public void start() {
			super.start();
			// Clears any SKU left over from a previous visit so stale results are ignored.
			pendingSku = null;
			RenderUtils.setFlag(16);
			for(int i=0; i<items.length; i ++) {
				StoreItem card = items[i];
				card.nameLabel.setText(16, card.title);
				card.hintLabel.setText(16, card.description);
				}
			refreshPrices();
			panel = RenderUtils.acquireFrame(400, 678);
			selectedIndex = -1;
			GameApp app = GameApp.instance;
			refreshSelection();
			popOverlay();
			// The service is looked up once and cached; without one the screen shows an error and
			// never registers as a listener.
			if(billing == null) {
				billing = Platform.getPurchaseService();
				if(billing == null) {
					showMessage(StringTable.getString(51, 0), false);
					return;
					}
				}
			billing.addListener(this);
			if(!billing.isOpen()) {
				showMessage(StringTable.getString(48, 0), true);
				billing.open();
				}
			}
		@Override public void stop() {
			pendingSku = null;
			if(billing != null) billing.removeListener(this);
			for(int i=0; i<items.length; i ++) {
				StoreItem card = items[i];
				card.nameLabel.dispose();
				card.hintLabel.dispose();
				}
			// drop the card sprite sheet's texture from the resident set
			int texture = TileBatch.batches[16].cellKey(0);
			TileSet textures = TileBatch.atlas;
			int resident = textures.loadedMask;
			textures.setLoadMask(~(1 << textures.pageOf[texture]) & resident);
			super.stop();
			}
		public int selectedIndex;
		@Override public void keyPressed(int modifiers, int keyCode) {
			switch(keyCode) {
				// Keys 11 and 12 move the selection: the first press selects index 1, and later
				// presses clamp between 0 and 2.
				case 11:
					if(selectedIndex == -1)
						selectedIndex = 1;
				else selectedIndex = Math.max(selectedIndex - 1, 0);
					refreshSelection();
					break;
				case 12:
					if(selectedIndex == -1)
						selectedIndex = 1;
				else selectedIndex = Math.min(selectedIndex + 1, 2);
					refreshSelection();
					break;
				case 13:
					// Key 13 buys the selected card, and does nothing while no card is selected.
					if(selectedIndex != -1)
						purchaseItem(items[selectedIndex]);
					break;
				default: super.keyPressed(modifiers, keyCode); }
			}
		}
