/*
 * A plain data holder for one analytics event: its public fields are set directly and turned into
 * a JSONObject by toJson. The type decides which extra fields go out: purchase fields only for
 * transactions, and the inactive flag only for session starts.
 */
package co.dalrizo.fox.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event, as EventTracker builds it.
 */
public class AnalyticsEvent {
    /**
     * The constant's name() is the string sent as "type", so renaming a constant changes what the
     * server receives.
     */
    public enum Type {
        AnalyticsEventTrackEvent,
        AnalyticsEventTrackTransaction,
        AnalyticsEventStartSession,
    }

    public Type type;
    public String eventId;
    public String installId;
    public String sessionId;
    public String instanceId;
    public String referrer;
    public String timestamp;
    public int sequence;
    public String eventName;
    public String value;
    public String orderId;
    public String sku;
    public String itemName;
    public double price;
    public int quantity;
    public String currency;
    public String urlQuery;
    public boolean inactive;
    public JSONObject eventInfo;
    public JSONObject lastEvent;

    /**
     * The JSON form for sending, holding only the fields that are set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("type", type == null ? null : type.name());
        json.putOpt("eventId", eventId);
        json.putOpt("installId", installId);
        json.putOpt("sessionId", sessionId);
        json.putOpt("instanceId", instanceId);
        json.putOpt("referrer", referrer);
        json.putOpt("timestamp", timestamp);
        // Unlike the optional fields, sequence is always written with put, so an event whose
        // sequence was never set sends 0.
        json.put("sequence", sequence);
        json.putOpt("eventName", eventName);
        json.putOpt("value", value);
        json.putOpt("urlQuery", urlQuery);
        json.putOpt("eventInfo", eventInfo);
        json.putOpt("lastEvent", lastEvent);
        // For a transaction, price and quantity are always written; a NaN or infinite price makes
        // put throw JSONException, which leaves toJson without a result.
        if (type == Type.AnalyticsEventTrackTransaction) {
            json.putOpt("orderId", orderId);
            json.putOpt("sku", sku);
            json.putOpt("itemName", itemName);
            json.put("price", price);
            json.put("quantity", quantity);
            json.putOpt("currency", currency);
        }
        if (type == Type.AnalyticsEventStartSession) {
            json.put("inactive", inactive);
        }
        return json;
    }
}
