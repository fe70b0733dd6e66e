package jp.valdefen.app;

import android.app.Application;

import jp.valdefen.config.Config;
import jp.valdefen.config.Session;

/**
 * Application class: holds the one Config and the one Session of the app.
 */
public class ValdefenApplication extends Application {

	/**
	 * Built once with the Application, so every activity reaching getApplication() shares this
	 * Config and Session.
	 */
	private final Config config = new Config();
	private final Session session = new Session();

	public Config getConfig() {
		return config;
	}

	public Session getSession() {
		return session;
	}
}
