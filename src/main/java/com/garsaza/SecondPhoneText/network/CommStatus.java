/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.garsaza.SecondPhoneText.network;

public class CommStatus {	
}
