/*
 * Writes each outgoing YeeMessage as one frame: a 4-byte size placeholder, then message id, source
 * id, destination, body type ordinal, message type and raw body. Afterwards the placeholder is
 * filled with the number of bytes written, including itself.
 */
package org.gardavan.yee.netty.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.UnsupportedEncodingException;

import org.gardavan.lang.util.BytesConvertor;
import org.gardavan.yee.message.YeeMessage;

public class YeeMessageEncoder extends MessageToByteEncoder<YeeMessage> {

	@Override
	protected void encode(ChannelHandlerContext channelHandlerContext, YeeMessage yeeMessage,
			ByteBuf byteBuf) throws Exception {
		// This is only a capacity hint: 128 bytes for the header fields plus the body length,
		// reserved up front so the buffer grows once. The real size is measured after writing.
		int messageSize = 128;
		if (yeeMessage.getBody() != null)
			messageSize += yeeMessage.getBody().length;
		byteBuf.ensureWritable(messageSize);
		int placeholderIndex = byteBuf.writerIndex();
		byteBuf.writeInt(0);
		writeByteBuf(yeeMessage.getMessageId(), byteBuf);
		writeByteBuf(yeeMessage.getSourceId(), byteBuf);
		writeByteBuf(yeeMessage.getDestination(), byteBuf);
		byteBuf.writeInt(yeeMessage.getBodyDataType().ordinal());
		writeByteBuf(yeeMessage.getMessageType(), byteBuf);
		if (yeeMessage.getBody() != null)
			byteBuf.writeBytes(yeeMessage.getBody());
		messageSize = byteBuf.writerIndex() - placeholderIndex;
		byteBuf.setInt(placeholderIndex, messageSize);
	}

	protected void writeByteBuf(String data, ByteBuf byteBuf) {
		try {
			byte[] bytes = BytesConvertor.string2Bytes(data, "utf8");
			byteBuf.writeBytes(bytes);
		} catch (UnsupportedEncodingException e) {

		}
	}
}
