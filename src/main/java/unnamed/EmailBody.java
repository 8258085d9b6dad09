/*
 * Stores a record as three byte fields, in a fixed order: string properties 0 and 1 held by
 * BaseRecord, then the body text. readFields and writeTo use the same order, and writeEmpty writes
 * three zero lengths as the empty form. Failures are logged to the console rather than thrown, so
 * a read that stops early leaves the later fields unset.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Record with two string slots. The field order is property 0, property 1, then the body as a long field.
 */
public final class EmailBody extends BaseRecord {
	public String body;

	public final byte getStringCount() {
		return 2;
	}

	public EmailBody() {}

	public EmailBody(InputStream inputstream) {
		readFields(inputstream);
	}
	
	private void readFields(InputStream inputstream) {
		try {
			applyProperty((byte) 0, DataUtil.readBytes(inputstream));
			applyProperty((byte) 1, DataUtil.readBytes(inputstream));
			this.body = StringUtil.fromBytes(DataUtil.readBytes(inputstream));
			return;
		} catch (Exception e) {
			MORANGE.instance.console.log("EmailBody.fromBytes: " + e);
		}
	}

	public static void writeEmpty(OutputStream outputstream) {
		try {
			DataUtil.writeLength(outputstream, 0);
			DataUtil.writeLength(outputstream, 0);
			DataUtil.writeLength(outputstream, 0);
			return;
		} catch (Exception e) {
			MORANGE.instance.console.log("EmailBody.emptyToBytes: " + e);
		}
	}
	
	public final void writeTo(OutputStream outputstream) {
		try {
			DataUtil.writeBytes(outputstream, getProperty((byte) 0));
			DataUtil.writeBytes(outputstream, getProperty((byte) 1));
			DataUtil.writeBytes(outputstream, StringUtil.toBytes(body));
			return;
		} catch (Exception e) {
			MORANGE.instance.console.log("EmailBody.toBytes: " + e);
		}
	}
}
