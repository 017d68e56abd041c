package com.garsaza.SecondPhoneText.network.dto;

/**
 * The server's answer to a relayed message: success is 1 when the push reached the recipient.
 */
public class GCMResponseDto {
	private int success;

	public int getSuccess() {
		return success;
	}
}
