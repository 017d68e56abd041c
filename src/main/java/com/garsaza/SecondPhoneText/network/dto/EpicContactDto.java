/*
 * Declares an empty data class with no fields or methods.
 */
package com.garsaza.SecondPhoneText.network.dto;

public class EpicContactDto {
}
