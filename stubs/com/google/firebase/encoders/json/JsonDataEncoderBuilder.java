// Stand-in for Firebase's JsonDataEncoderBuilder: only its fallback encoder, which reports that no encoder exists for the type.
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class JsonDataEncoderBuilder {

    public static void _lambda$static$0(Object obj, ObjectEncoderContext context) {
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }
}
