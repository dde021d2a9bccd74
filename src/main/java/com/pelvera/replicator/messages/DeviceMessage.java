package com.pelvera.replicator.messages;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A message sent by this device to a broker. Besides the command and the transaction id it names
 * the package that sends it, so a broker can tell the framework installations apart.
 */
public abstract class DeviceMessage extends BaseMessage {

	private final Context context;

	public DeviceMessage(Context ctx, String sCommand) {
		super(sCommand);
		this.context = ctx == null ? null : ctx.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public JSONObject toJsonObject() {
		JSONObject jd = super.toJsonObject();

		if (context != null && !TextUtils.isEmpty(context.getPackageName())) {
			put(jd, "package", context.getPackageName());
		}

		return jd;
	}
}
