package com.melvitix.pe.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.pe.common.util.beanmap.BeanMap;
import com.melvitix.pe.common.util.beanmap.impl.BeanWrapperBeanMap;
import com.melvitix.pe.common.util.beanmap.impl.CglibBeanMap;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Bean/map copying: keys are the property names with the first letter raised, values are
 * converted to the property types by the value transformers.
 */
public class BeanUtilsTest {

	public enum Color { RED, GREEN }

	public static class Person {
		private String name;
		private int age;
		private char grade;
		private Date birthday;
		private BigDecimal amount;
		private Color color;
		private List tags;
		private int[] scores;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public char getGrade() { return grade; }
		public void setGrade(char grade) { this.grade = grade; }
		public Date getBirthday() { return birthday; }
		public void setBirthday(Date birthday) { this.birthday = birthday; }
		public BigDecimal getAmount() { return amount; }
		public void setAmount(BigDecimal amount) { this.amount = amount; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
		public List getTags() { return tags; }
		public void setTags(List tags) { this.tags = tags; }
		public int[] getScores() { return scores; }
		public void setScores(int[] scores) { this.scores = scores; }
	}

	private static Map input() {
		Map in = new HashMap();
		in.put("Name", "Ann");
		in.put("Age", "42");
		in.put("Grade", "A");
		in.put("Birthday", "2024-01-31");
		in.put("Amount", "12.50");
		in.put("Color", "GREEN");
		in.put("Tags", new String[] { "x", "y" });
		in.put("Scores", Arrays.asList(new String[] { "1", "2" }));
		return in;
	}

	private static void check(Person p) throws Exception {
		assertEquals("Ann", p.getName());
		assertEquals(42, p.getAge());
		assertEquals('A', p.getGrade());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"), p.getBirthday());
		assertEquals(new BigDecimal("12.50"), p.getAmount());
		assertEquals(Color.GREEN, p.getColor());
		assertEquals(Arrays.asList(new String[] { "x", "y" }), p.getTags());
		assertArrayEquals(new int[] { 1, 2 }, p.getScores());
	}

	@Test
	public void copiesBetweenMapAndBean() throws Exception {
		Person p = (Person) BeanUtils.map2Bean(input(), Person.class);
		check(p);
		Map out = BeanUtils.bean2Map(p);
		assertEquals(Integer.valueOf(42), out.get("Age"));
		assertEquals(Color.GREEN, out.get("Color"));
		check((Person) BeanUtils.toBean(out, Person.class));

		BeanMap[] others = { new CglibBeanMap(), new BeanWrapperBeanMap() };
		for (int i = 0; i < others.length; i++) {
			Person q = (Person) others[i].fromMap(input(), Person.class, null);
			check(q);
			assertEquals("Ann", others[i].toMap(q).get("Name"));
		}
	}

	/** getDefault/setDefault make a property named like the Java keyword "default". */
	public static class Choice {
		private String value;

		public String getDefault() { return value; }
		public void setDefault(String value) { this.value = value; }
	}

	@Test
	public void copiesPropertyNamedLikeKeyword() {
		Map in = new HashMap();
		in.put("Default", "yes");
		Choice c = (Choice) BeanUtils.map2Bean(in, Choice.class);
		assertEquals("yes", c.getDefault());
		assertEquals("yes", BeanUtils.bean2Map(c).get("Default"));
	}

	@Test
	public void strictCopyTakesExactPropertyNames() {
		Map in = new HashMap();
		in.put("name", "Bob");
		in.put("age", Integer.valueOf(7));
		Person p = (Person) BeanUtils.map2BeanStrict(in, Person.class);
		assertEquals("Bob", p.getName());
		assertEquals(7, p.getAge());
		in.put("nickname", "Bob");
		try {
			BeanUtils.map2BeanStrict(in, Person.class);
			fail("unknown property");
		} catch (RuntimeException e) {
		}
	}
}
