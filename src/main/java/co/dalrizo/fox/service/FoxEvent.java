package co.dalrizo.fox.service;

import org.json.JSONObject;

/**
 * An event or a purchase, as the game fills it for EventTracker.EventRunnable.
 */
public class FoxEvent {
    /**
     * Public and unchecked: any field may be left null or 0.
     */
    public boolean isPurchase;
    public double price;
    public String eventName;
    public String value;
    public JSONObject eventInfo;
    public String orderId;
    public String sku;
    public String itemName;
    public int quantity;
    public String currency;
}
