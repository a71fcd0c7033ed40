/*
 * Splits the accumulated inbound bytes into YeeMessage frames, each starting with a 4-byte total
 * size that counts itself. readMessage walks the fields in order (message id, source id,
 * destination, body type ordinal, message type, then the remaining bytes as body) while an
 * IntWrapper tracks the frame bytes still unread. Any size that does not fit the frame throws
 * IllegalArgumentException.
 */
package org.gardavan.yee.netty.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.gardavan.yee.message.BodyDataType;
import org.gardavan.yee.message.YeeMessage;

public class YeeMessageDecoder extends ByteToMessageDecoder {

	protected class IntWrapper {
		int value = 0;
	}

	@Override
	protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf,
			List<Object> list) throws Exception {
		while (byteBuf.readableBytes() > 4) {
			IntWrapper remainingSize = new IntWrapper();
			int frameSize = byteBuf.readInt();
			if (frameSize < 4)
				throw new IllegalArgumentException("Invalid data structure!");
			remainingSize.value = frameSize - 4;

			if (remainingSize.value > byteBuf.readableBytes()) {
				// 拆包
				byteBuf.readerIndex(byteBuf.readerIndex() - 4);
				break;
			}

			YeeMessage yeeMessage = readMessage(byteBuf, remainingSize);
			list.add(yeeMessage);
		}
	}

	protected YeeMessage readMessage(ByteBuf byteBuf, IntWrapper remainingSize) {
		String messageId = readBytes(byteBuf, remainingSize);
		YeeMessage yeeMessage = new YeeMessage(messageId);
		yeeMessage.setSourceId(readBytes(byteBuf, remainingSize));
		yeeMessage.setDestination(readBytes(byteBuf, remainingSize));
		if (remainingSize.value < 4)
			throw new IllegalArgumentException("Invalid data structure!");
		int ordinal = byteBuf.readInt();
		yeeMessage.setBodyDataType(getBodyDataType(ordinal));
		remainingSize.value -= 4;
		yeeMessage.setMessageType(readBytes(byteBuf, remainingSize));
		if (remainingSize.value > 0) {
			byte[] bytes = new byte[remainingSize.value];
			byteBuf.readBytes(bytes);
			yeeMessage.setBody(bytes);
		}
		return yeeMessage;
	}

	protected String readBytes(ByteBuf byteBuf, IntWrapper remainingSize) {
		if (remainingSize.value < 4)
			throw new IllegalArgumentException("Invalid data structure!");
		int length = byteBuf.readInt();
		// Each string's length counts its own 4-byte prefix. Example: length 9 means 5 UTF-8 bytes
		// follow and the frame budget drops by 9, while length 4 gives an empty string.
		if (length < 4 || length > remainingSize.value
				|| length - 4 > byteBuf.readableBytes())
			throw new IllegalArgumentException("Invalid data structure!");
		remainingSize.value -= length;

		if (length == 4)
			return "";

		byte[] bytes = new byte[length - 4];
		byteBuf.readBytes(bytes);
		try {
			return new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	protected BodyDataType getBodyDataType(int ordinal) {
		if (ordinal == BodyDataType.String.ordinal())
			return BodyDataType.String;
		if (ordinal == BodyDataType.Object.ordinal())
			return BodyDataType.Object;

		// Any ordinal other than String or Object is decoded as ByteArray.
		return BodyDataType.ByteArray;
	}
}
