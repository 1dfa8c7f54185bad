/*
 * Singleton object encoder that forwards each value, with its context cast to an encoder context,
 * to the JSON builder's static helper; a context of another type fails the cast.
 */
package app.encoder.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

public final class JsonEncoder implements ObjectEncoder {
    public static final JsonEncoder INSTANCE = new JsonEncoder();

    @Override
    public final void encode(Object value, Object context) {
        JsonDataEncoderBuilder._lambda$static$0(value, (ObjectEncoderContext) context);
        throw null;
    }
}
