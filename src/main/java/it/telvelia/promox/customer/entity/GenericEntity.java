/*
 * Serializable base that gives each entity a log TAG holding its runtime class name.
 */
package it.telvelia.promox.customer.entity;

import java.io.Serializable;

public abstract class GenericEntity implements Serializable {

	private static final long serialVersionUID = -449938419256576289L;
	
	protected String TAG = getClass().getName();

}
