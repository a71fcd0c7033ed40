/*
 * Round-trips YeeMessage objects through YeeMessageEncoder and YeeMessageDecoder on Netty
 * EmbeddedChannels, comparing every field. It covers a non-ASCII string body and a null body, a
 * frame delivered in two reads, and a length field of 3, which the decoder rejects. An encoded
 * frame is obtained by writing a message outbound and reading back the buffer the encoder
 * produced.
 */
package org.gardavan.yee.netty.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import org.gardavan.yee.message.BodyDataType;
import org.gardavan.yee.message.YeeMessage;
import org.junit.Test;

public class YeeMessageCodecTest {

	static YeeMessage message(byte[] body) {
		YeeMessage message = new YeeMessage("id-1");
		message.setSourceId("src");
		message.setDestination("[a],[b]");
		// A null body is tagged ByteArray and any other body String, so both body types are
		// covered.
		message.setBodyDataType(body == null ? BodyDataType.ByteArray : BodyDataType.String);
		message.setMessageType("c.[echo]");
		message.setBody(body);
		return message;
	}

	static ByteBuf encode(YeeMessage message) {
		EmbeddedChannel channel = new EmbeddedChannel(new YeeMessageEncoder());
		channel.writeOutbound(message);
		// readOutbound returns the encoded frame that the encoder wrote.
		return channel.readOutbound();
	}

	/**
	 * Compares field by field, since the decoded message is a new object.
	 */
	static void assertSame(YeeMessage expected, YeeMessage actual) {
		assertEquals(expected.getMessageId(), actual.getMessageId());
		assertEquals(expected.getSourceId(), actual.getSourceId());
		assertEquals(expected.getDestination(), actual.getDestination());
		assertEquals(expected.getBodyDataType(), actual.getBodyDataType());
		assertEquals(expected.getMessageType(), actual.getMessageType());
		assertArrayEquals(expected.getBody(), actual.getBody());
	}

	@Test
	public void messagesComeBackEqual() {
		// "héllo" has a non-ASCII character, so its byte length differs from its character count.
		for (YeeMessage message : new YeeMessage[] { message("héllo".getBytes()), message(null) }) {
			EmbeddedChannel channel = new EmbeddedChannel(new YeeMessageDecoder());
			channel.writeInbound(encode(message));
			assertSame(message, (YeeMessage) channel.readInbound());
		}
	}

	@Test
	public void frameSplitAcrossTwoReadsIsJoined() {
		YeeMessage message = message(new byte[] { 1, 2, 3 });
		ByteBuf frame = encode(message);
		EmbeddedChannel channel = new EmbeddedChannel(new YeeMessageDecoder());
		// readRetainedSlice hands over the first 20 bytes and advances the frame's reader index,
		// so writing the frame afterwards delivers only the rest.
		channel.writeInbound(frame.readRetainedSlice(20));
		// With only part of the frame, the decoder must emit nothing yet.
		assertNull(channel.readInbound());
		channel.writeInbound(frame);
		assertSame(message, (YeeMessage) channel.readInbound());
	}

	@Test
	public void frameLengthBelowFourIsRefused() {
		EmbeddedChannel channel = new EmbeddedChannel(new YeeMessageDecoder());
		try {
			// A length field of 3 followed by four more bytes; the decoder's
			// IllegalArgumentException reaches the test wrapped in DecoderException.
			channel.writeInbound(Unpooled.buffer().writeInt(3).writeInt(0));
			fail("accepted a frame of length 3");
		} catch (DecoderException expected) {
			assertEquals(IllegalArgumentException.class, expected.getCause().getClass());
		}
	}
}
