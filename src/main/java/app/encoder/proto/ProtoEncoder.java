package app.encoder.proto;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.ProtobufEncoder;

public final class ProtoEncoder implements ObjectEncoder {
    public static final ProtoEncoder INSTANCE = new ProtoEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        // Delegates to the protobuf builder's static lambda; a normal return reaches throw null,
        // which raises a NullPointerException.
        ProtobufEncoder.Builder._lambda$static$0(obj, (ObjectEncoderContext) obj2);
        throw null;
    }
}
