package com.melvitix.pe.spring.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melvitix.pe.chain.ChainImpl;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.TransactionConfigImpl;
import com.melvitix.pe.template.ExecutableSequenceTemplate;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A Spring XML written with the pe namespace tags gives the engine beans, and the calc transaction
 * they make runs through coreController.
 */
public class PeNamespaceTest {

	@Test
	public void tagsMakeRunnableTransactions() throws Exception {
		ClassPathXmlApplicationContext app = new ClassPathXmlApplicationContext("spring-config/pe-namespace.xml");
		try {
			TransactionConfigImpl calc = (TransactionConfigImpl) app.getBean("calc");
			ExecutableSequenceTemplate template = (ExecutableSequenceTemplate) calc.getTemplate();
			assertSame(app.getBean("sequenceTemplate"), template);
			ChainImpl chain = (ChainImpl) template.getChain();
			assertEquals(2, chain.getCommands().size());
			assertSame(app.getBean("delegateCommand"), chain.getCommands().get(1));
			assertEquals("Calculator", calc.getSetting().get("title"));

			CoreController core = (CoreController) app.getBean("coreController");
			String[] trs = { "calc", "calcInner" };
			for (int i = 0; i < trs.length; i++) {
				Context ctx = new ContextImpl(trs[i], (TransactionConfig) app.getBean(trs[i]));
				ctx.setData("name", "n");
				ctx.setData("a", Integer.valueOf(6));
				ctx.setData("b", Integer.valueOf(7));
				ctx.setData("op", "*");
				core.execute(ctx);
				assertEquals(trs[i], Integer.valueOf(42), ctx.getData("result"));
			}
		} finally {
			app.close();
		}
	}
}
