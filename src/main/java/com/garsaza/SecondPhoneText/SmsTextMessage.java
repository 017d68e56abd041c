/*
 * Declares SmsTextMessage as an empty class with no fields or methods.
 */
package com.garsaza.SecondPhoneText;

public class SmsTextMessage {
}
