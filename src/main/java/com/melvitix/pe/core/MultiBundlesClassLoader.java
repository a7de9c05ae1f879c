package com.melvitix.pe.core;

/**
 * Loads a class through the first loader, else through the second one.
 */
public class MultiBundlesClassLoader extends ClassLoader {

	private ClassLoader first;
	private ClassLoader second;

	public MultiBundlesClassLoader(ClassLoader first, ClassLoader second) {
		super(first);
		this.first = first;
		this.second = second;
	}

	public Class loadClass(String name) throws ClassNotFoundException {
		try {
			return first.loadClass(name);
		} catch (ClassNotFoundException e) {
			return second.loadClass(name);
		}
	}
}
