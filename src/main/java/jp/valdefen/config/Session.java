package jp.valdefen.config;

/**
 * データ保持. Handed to BillingViewController; no member of it is used yet.
 */
public class Session {
}
