// Stand-in for Firebase's ProtobufEncoder: only its Builder's fallback encoder, which reports that no encoder exists for the type.
package com.google.firebase.encoders.proto;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoderContext;

public class ProtobufEncoder {

    public static final class Builder {

        public static void _lambda$static$0(Object obj, ObjectEncoderContext context) {
            throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        }
    }
}
