/*
 * Jackson deserializer that reads an integer from the current token's text; unparseable text is
 * logged as an INVALID_PROPERTY warning and replaced by a random value instead of failing.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegerValueDeserializer extends JsonDeserializer<Integer> {

    private static final Logger log = LogManager.getLogger(IntegerValueDeserializer.class);

    @Override
    public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {

        String propertyName = jp.getCurrentName();
        String value = jp.getText();
        int finalvalue;
        try {
            finalvalue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            String exceptionMessage = NoTouchModeMessage.INVALID_PROPERTY.getMessage(propertyName, value);
            log.warn(exceptionMessage);
            // Return a value that is almost always non-positive so that the validation fails
            Random r = new Random();
            // nextInt gives 0 to 999999 and the zero-padded round trip keeps that number, so the
            // result is 10 - n, from -999989 to 10; e.g. n = 123456 gives -123446, and only n
            // below 10 gives a positive value.
            finalvalue = 10 - Integer.parseInt(String.format("%08d", r.nextInt(1000000)));
        }

        return finalvalue;
    }
}
