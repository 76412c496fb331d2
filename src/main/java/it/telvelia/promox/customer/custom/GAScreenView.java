/*
 * Maps each screen and event constant to the alias string that toString returns. Wherever a
 * constant is turned into a String, the alias comes out rather than the constant name, while
 * name() still gives the constant name.
 */
package it.telvelia.promox.customer.custom;

public enum GAScreenView {

	PROMO_LIST ("Promozioni_screen"),
	PROMO_DETAILS ("Dettaglio_promozione_screen"),
	PROMO_HISTORY_LIST ("Promozioni_acquistate_screen"),
	PROMO_LOCKS_LIST ("Promozioni_locked_screen"),
	PROMO_HISTORY_DETAILS ("Dettaglio_promozione_acquistata_screen"),
	PROMO_LOCKS_DETAILS ("Dettaglio_promozione_locked_screen"),

	PROMO_PREFERRED_LIST ("Offerte_preferite_screen"),
	
	SALE_POINT_PREFERRED_LIST ("Negozi_preferiti_screen"),
	SALE_POINT_PREFERRED_PROMO_LIST ("Negozio_preferito_promozioni.screen"),
	SALE_POINT_PREMIUM_LIST ("Negozi_premium_screen"),
	SALE_POINT_PREMIUM_PROMO_LIST ("Vetrina.negozio.screen"),
	
	LOGIN ("Login_screen"),
	LEGAL_NOTES ("Condizioni_screen"),
	PRIVACY_POLICY ("Privacy_screen"),
	ACCOUNT ("Account_screen"),
	ACCOUNT_SIGNUP ("Registrazione_screen"),
	PASSWORD_RESET ("Modifica_password_screen"),
	PASSWORD_FORGOT ("Reset_password_screen"),

	FEEDBACK_SENT ("Lascia_feedback_screen"),
	FEEDBACK_SHOW ("User_feedback_screen"),
	
	/**
	 * The EVENT_ constants share this enum with the screen names. Only their prefix tells them
	 * apart; nothing in the type marks which is which.
	 */
	EVENT_UI_ACTION ("UX"),
	EVENT_BTN_PRESSED ("button_pressed"),
	EVENT_PROMO_LOCK ("lock_promozione"),
	EVENT_ACCOUNT_SIGNUP ("registrazione_utente"),
	EVENT_FEEDBACK_SENT ("feedback_inviato"),
	EVENT_PROMO_LIKE ("like_promozione"),
	EVENT_SALE_POINT_LIKE ("like_negozio"),
	EVENT_SALE_POINT_PREMIUM_VIEW ("visualizza_vetrina_negozio"),
	EVENT_PROMO_GALLERY ("gallery_promozione");
	
	/**
	 * Set once in the constructor and never changed.
	 */
	private String alias;
	
	
	private GAScreenView(String alias) {
		this.alias = alias;
	}
	
	
	@Override
	public String toString() {
		return alias;
	}
	
}
