package com.pelvera.android.script.ble;

import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * UUIDs of the Telit Terminal I/O service: the service, its four characteristics and the client
 * configuration descriptor used to enable TX and TX credits notifications/indications.
 */
public enum TelitUuid {
	Service("0000fefb-0000-1000-8000-00805f9b34fb"),
	Rx("00000001-0000-1000-8000-008025000000"),
	Tx("00000002-0000-1000-8000-008025000000"),
	TxCredits("00000003-0000-1000-8000-008025000000"),
	RxCredits("00000004-0000-1000-8000-008025000000"),
	TxAndTxCredits("00002902-0000-1000-8000-00805f9b34fb");

	private final UUID uuid;

	TelitUuid(String sUuid) {
		this.uuid = UUID.fromString(sUuid);
	}

	public UUID toUuid() {
		return uuid;
	}

	/**
	 * Returns the entry for the given UUID, or null when it is not one of the Telit UUIDs.
	 */
	@Nullable
	public static TelitUuid from(@Nullable UUID uuid) {
		if (uuid == null) {
			return null;
		}

		for (TelitUuid value : values()) {
			if (value.uuid.equals(uuid)) {
				return value;
			}
		}

		return null;
	}
}
