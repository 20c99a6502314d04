/*
 * Test Packer that encodes an InDto as JSON in the channel's charset. It decodes a JSON reply into
 * an OutDto and sets its status from the length field.
 */
package com.pelratra.frame.send.test;

import com.pelratra.frame.send.ChannelParam;
import com.pelratra.frame.send.HaClient;
import com.pelratra.frame.send.Packer;
import com.pelratra.gray.api.util.JsonUtils;

import java.io.UnsupportedEncodingException;

public class TestPacker implements Packer<InDto, OutDto> {
	@Override
	public byte[] pack(InDto request, byte[] lastPacket, ChannelParam channel) {
		// A non-null previous packet is returned unchanged, so a retry resends the same bytes.
		if (lastPacket != null) {
			return lastPacket;
		}
		String json = JsonUtils.objectToJson(request);
		try {
			return json.getBytes(channel.getCharset());
		} catch (UnsupportedEncodingException e) {
		}
		// Reached only when the channel's charset is unsupported, in which case an empty packet is
		// sent.
		return new byte[0];
	}

	@Override
	public void parse(HaClient.Response<OutDto> response, byte[] bytes, ChannelParam channel) {
		String json;
		try {
			json = new String(bytes, channel.getCharset());
			System.out.println("json: " + json);
			OutDto out = JsonUtils.jsonToObject(OutDto.class, json);
			if (out == null) {
				response.setBytes(HaClient.UNKNOWN);
			} else {
				int length = out.getLength();
				// Length 200 gives SUCCESS, 150 gives FAIL, and anything from 160 to 180 inclusive
				// gives UNKNOWN.
				if (length > 180) {
					out.setStatus("SUCCESS");
				} else if (length < 160) {
					out.setStatus("FAIL");
				} else {
					out.setStatus("UNKNOWN");
				}
				response.setBean(out);
			}
		} catch (UnsupportedEncodingException e) {
			response.setBytes(HaClient.UNKNOWN);
		}
	}
}
