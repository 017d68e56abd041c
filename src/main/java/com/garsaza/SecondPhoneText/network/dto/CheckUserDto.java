package com.garsaza.SecondPhoneText.network.dto;

/**
 * The server's answer to a link status check or update. The app reads nothing from it yet.
 */
public class CheckUserDto {
}
