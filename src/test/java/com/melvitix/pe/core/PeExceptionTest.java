package com.melvitix.pe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

import com.melvitix.pe.channel.http.servlet.ViewExceptionHandler;

public class PeExceptionTest {

	/** Opens the handler's message lookup, which every channel's error view goes through. */
	static class Handler extends ViewExceptionHandler {
		Object message(StaticApplicationContext ctx, Exception e) {
			return resolverMessages(ctx, null, Locale.US, e);
		}
	}

	@Test
	public void keyAndArgsReachTheErrorMessage() {
		StaticApplicationContext ctx = new StaticApplicationContext();
		ctx.getStaticMessageSource().addMessage("pe.amount.too_low", Locale.US, "Amount {1} is below {2}");
		ctx.refresh();
		Handler handler = new Handler();

		PeException e = new PeException("pe.amount.too_low", new Object[] { "x", "5", "10" });
		assertEquals("Amount 5 is below 10", handler.message(ctx, e));

		// an unknown key falls back to the default message, which names key and args
		PeException unknown = new PeException("pe.no_such_key", new Object[] { "a" });
		String text = (String) handler.message(ctx, unknown);
		assertTrue(text, text.contains("MessageCode: pe.no_such_key Args: a"));
	}

	@Test
	public void blankKeyBecomesTheUndefinedKey() {
		assertEquals("pe.error.undefined", new PeException(" ", new RuntimeException()).getMessageKey());
		PeRuntimeException r = new PeRuntimeException("pe.x", new Object[] { "1" });
		assertEquals("1", r.getArgs()[0]);
	}
}
