/*
 * Singleton object encoder that forwards each value, with its context cast to an encoder context,
 * to the protobuf builder's static helper; a context of another type fails the cast.
 */
package app.encoder.proto;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.ProtobufEncoder;

public final class ProtoEncoder implements ObjectEncoder {
    public static final ProtoEncoder INSTANCE = new ProtoEncoder();

    @Override
    public final void encode(Object value, Object context) {
        ProtobufEncoder.Builder._lambda$static$0(value, (ObjectEncoderContext) context);
        throw null;
    }
}
