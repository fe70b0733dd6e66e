package jp.valdefen.config;

/**
 * 設定情報. Handed to BillingViewController; no member of it is used yet.
 */
public class Config {
}
