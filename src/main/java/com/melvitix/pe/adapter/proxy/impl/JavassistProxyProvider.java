/*
 * Generates, compiles and loads a new class for each createProxy call. makeClass declares a class
 * implementing the interface and RpcHandlerAware, with an rpcHandler field and its setter.
 * genMethodSrc writes Java source for each interface method: it packs the arguments into a map,
 * calls rpcHandler.handle and turns the returned map into the return value. createProxy then
 * instantiates the class and injects the handler, which must happen before any proxied call
 * because the generated bodies read that field. The source uses fully qualified names throughout,
 * and parameters are named arg0, arg1 and so on.
 */
package com.melvitix.pe.adapter.proxy.impl;

import com.melvitix.pe.adapter.MethodDef;
import com.melvitix.pe.adapter.RpcHandler;
import com.melvitix.pe.adapter.RpcHandlerAware;
import com.melvitix.pe.adapter.proxy.ProxyProvider;
import com.melvitix.pe.common.util.BeanMapUtils;
import com.melvitix.pe.common.util.beanmap.NameUtils;
import com.melvitix.pe.common.util.beanmap.PrimitiveUtils;
import com.melvitix.pe.common.util.beanmap.valuetransformer.TransformerRegistry;
import com.melvitix.pe.common.util.beanmap.valuetransformer.ValueTransformer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *         通过javassist动态字节码技术实现
 *         
 * 
 */
public class JavassistProxyProvider<T> implements ProxyProvider<T> {
    private static final String DEFAUT_ARG_NAME = "arg";

    private static final Log logger = LogFactory.getLog(JavassistProxyProvider.class);
    /**
     * Shared by all providers and interfaces so that every generated class name is unique; two
     * createProxy calls for com.x.Foo yield com.x.Foo$Proxy0 and com.x.Foo$Proxy1 instead of
     * defining the same class twice.
     */
    private static AtomicLong count = new AtomicLong();

    private static ClassPool classPool;

    /**
     * Lazily sets up the shared javassist pool and adds this class's own class path, so getCtClass
     * can resolve types visible to this class's loader, such as RpcHandlerAware.
     */
    private synchronized ClassPool getClassPool() {

        if (classPool == null) {
            classPool = ClassPool.getDefault();
            ClassClassPath path = new ClassClassPath(getClass());
            classPool.insertClassPath(path);
        }
        return classPool;
    }

    @Override
    public T createProxy(Class<T> interfaceClass, RpcHandler rpcHandler, Map<Method, MethodDef> trsCodeMapping)
        throws Exception {
        CtClass ctClass = makeClass(interfaceClass, trsCodeMapping);
        // The cast to RpcHandlerAware holds because makeClass adds that interface and its setter.
        // The handler is injected before the object is returned, so no caller can reach a
        // generated method while the field is still null.
        T obj = (T) ctClass.toClass().newInstance();
        ((RpcHandlerAware) obj).setRpcHandler(rpcHandler);
        return obj;
    }

    @SuppressWarnings("unchecked")
	private String genMethodSrc(Class<T> soClass, Method m, Map<Method, MethodDef> trsCodeMap) {
        Class<?> returnType = m.getReturnType();

        StringBuilder sb = new StringBuilder();
        sb.append("public ");
        sb.append(NameUtils.getClassName(returnType)).append(" ");
        sb.append(m.getName()).append("(");
        Class<?>[] paramTypes = m.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            // The generated body refers to the arguments only by these positional names.
            sb.append(NameUtils.getClassName(paramTypes[i])).append(" ").append(DEFAUT_ARG_NAME).append(i);
        }
        sb.append(")");
        Class<?>[] eTypes = m.getExceptionTypes();
        if (eTypes.length > 0) {
            sb.append(" throws ");
            for (int i = 0; i < eTypes.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(NameUtils.getClassName(eTypes[i]));
            }
        }
        sb.append("{").append("\n");
        // def is null for methods without a mapping entry; those use the fixed keys _Arg<i> and
        // _Result instead of aliases.
        MethodDef def = trsCodeMap.get(m);
        // {start of generate body
        sb.append(Map.class.getName()).append(" data=new ").append(HashMap.class.getName()).append("();")
            .append("\n");
        // put parameter value to map
        if (paramTypes.length > 0) {
            for (int i = 0; i < paramTypes.length; i++) {
                String name = DEFAUT_ARG_NAME + i;
                ValueTransformer<?> tf = TransformerRegistry.getValueTransformer(paramTypes[i]);
                // A registered ValueTransformer marks a simple value stored under one key.
                // Primitives are boxed through their wrapper's valueOf because a Map holds only
                // objects: int arg0 without a MethodDef gives data.put("_Arg0", W.valueOf(arg0)),
                // with W the wrapper from PrimitiveUtils.
                if (tf != null) {
                    String value = name;
                    if (paramTypes[i].isPrimitive()) {
                        Class<?> wapper = PrimitiveUtils.getWrapperType(paramTypes[i]);
                        value = wapper.getName() + ".valueOf(" + name + ")";
                    }
                    sb.append("data.put(\"").append(def == null ? "_Arg" + i : def.getParamAlias(i)).append("\",")
                        .append(value).append(");").append("\n");
                } else {
                    // Other types are treated as beans and flattened into data by bean2Map. Each
                    // local map sits inside its own braces, so several bean parameters do not
                    // redeclare one variable. A key present more than once keeps the value written
                    // by the later parameter.
                    sb.append("if(").append(name).append("!=null){").append("\n");
                    sb.append(Map.class.getName()).append(" map=").append(BeanMapUtils.class.getName())
                        .append(".bean2Map(").append(name).append(");").append("\n");
                    sb.append("data.putAll(map);").append("\n");
                    sb.append("}").append("\n");
                }
            }
        }
        sb.append("try{").append("\n");
        sb.append(Map.class.getName()).append(" result = ");
        sb.append("rpcHandler.handle(data, ");
        // A missing MethodDef yields the null literal rather than a quoted string.
        String tc = getTrsCode(trsCodeMap, m);
        sb.append(tc == null ? "null" : "\"" + tc + "\"");
        sb.append(", ").append(soClass.getName());
        sb.append(".class, \"").append(m.getName());
        sb.append("\");").append("\n");
        // return result map
        if ((returnType != Void.class) && (returnType != void.class)) {

            // The generated code looks the transformer up again on each call, by the return type's
            // class literal. It converts the single value stored under the return alias, or under
            // _Result when there is no MethodDef.
            ValueTransformer<?> tf = TransformerRegistry.getValueTransformer(returnType);
            if (tf != null) {
                sb.append(ValueTransformer.class.getName()).append(" _tf = ");
                sb.append(TransformerRegistry.class.getName()).append(".getValueTransformer(");
                sb.append(NameUtils.getClassName(returnType)).append(".class");
                sb.append(");").append("\n");

                // 描述返回值类型，如果返回值是java基本类型，那么生成该基本类型所对应的包装类，否则生成属性类型
                String typeString = returnType.isPrimitive() ? PrimitiveUtils.getWrapperType(returnType).getName() : NameUtils
                    .getClassName(returnType);

                // The converted value is cast to the wrapper or declared type, then suffixed with
                // whatever PrimitiveUtils.getValueString returns for returnType.
                sb.append("return ((" + typeString
                    + ")_tf.convert(result.get(\"" + (def == null ? "_Result" : def.getReturnAlias()) + "\")))");
                sb.append(PrimitiveUtils.getValueString(returnType));
                sb.append(";");
                sb.append("\n");
            } else {

                // Bean return types are rebuilt from the whole result map, not from one entry.
                sb.append("return (" + NameUtils.getClassName(returnType) + ")" + BeanMapUtils.class.getName()
                    + ".map2Bean(result, " + returnType.getName() + ".class);").append("\n");
            }
        } else {
            sb.append("return;").append("\n");
        }
        sb.append("}catch(Throwable t){").append("\n");
        sb.append("throw new RuntimeException(t);").append("\n");
        sb.append("}").append("\n");
        // end of generate body}
        sb.append("}").append("\n");
        return sb.toString();
    }

    private static String genClassName(Class<?> clazz, boolean simple) {
        long index = count.getAndIncrement();
        // makeClass passes simple=false, so the generated class is named after the fully qualified
        // interface name and lands in the same package.
        return (simple ? clazz.getSimpleName() : clazz.getName()) + "$Proxy" + index;
    }

    @SuppressWarnings("unchecked")
	private CtClass makeClass(Class<T> soClass, Map<Method, MethodDef> trsCodeMapping)
        throws NotFoundException, CannotCompileException {
        ClassPool classPool = getClassPool();
        CtClass ctClass = classPool.makeClass(genClassName(soClass, false));

        CtClass inf = classPool.getCtClass(soClass.getName());
        CtClass inf0 = classPool.getCtClass(RpcHandlerAware.class.getName());
        ctClass.setInterfaces(new CtClass[] { inf, inf0 });

        // The field must be named rpcHandler because genMethodSrc emits calls on that name.
        // CtNewMethod.setter adds setRpcHandler for it, which RpcHandlerAware requires.
        CtField field = CtField.make("private " + RpcHandler.class.getName() + " rpcHandler;", ctClass);
        ctClass.addField(field);
        CtMethod setter = CtNewMethod.setter("setRpcHandler", field);
        ctClass.addMethod(setter);

        List<String> methodSources = new ArrayList<String>();
        // getMethods returns public methods, including those inherited from superinterfaces. A
        // method named setRpcHandler is skipped so it is not generated alongside the setter above.
        for (Method m : soClass.getMethods()) {
            if (m.getName().equals("setRpcHandler")) {
                continue;
            }

            String methodSrc = genMethodSrc(soClass, m, trsCodeMapping);
            methodSources.add(methodSrc);
        }

        // The source is logged at trace level before compiling, so it is visible even when
        // CtNewMethod.make then throws CannotCompileException.
        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(soClass.getName()).append("\n");

            for (String src : methodSources) {
                sb.append(src).append("\n");
            }
            logger.trace(sb.toString());
        }

        for (String methodSrc : methodSources) {
            CtMethod method = CtNewMethod.make(methodSrc, ctClass);
            ctClass.addMethod(method);
        }
        return ctClass;
    }

    /**
     * Returns null when there is no map or no entry for the method.
     */
    private String getTrsCode(Map<Method, MethodDef> map, Method method) {
        if (map != null) {
            MethodDef def = map.get(method);
            if (def != null) {
                return def.getTrsCode();
            }
        }
        return null;
    }
}
