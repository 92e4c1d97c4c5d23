// Stand-in for the valvadex agent's weaver, which is not served: a Java agent whose argument names
// the plug-in jar. The jar's classes marked @Weaving are merged into the application classes of the
// same name as those load: missing fields and methods are added, and a method of the same name and
// descriptor replaces the original, which stays under another name for OriginMethod.call().
// Constructors and static initializers are not merged. The other classes of the jar load as they are.
package valvadex.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class WeavingAgent implements ClassFileTransformer {
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";
	private static final String ORIGIN_SUFFIX = "$valvadex$origin";

	private final Map<String, ClassNode> weaves = new HashMap<String, ClassNode>();

	public static void premain(String pluginJar, Instrumentation inst) throws IOException {
		WeavingAgent agent = new WeavingAgent();
		JarFile jar = new JarFile(pluginJar);
		for (JarEntry entry : Collections.list(jar.entries())) {
			if (entry.getName().endsWith(".class")) {
				ClassNode weave = new ClassNode();
				try (InputStream in = jar.getInputStream(entry)) {
					new ClassReader(in).accept(weave, 0);
				}
				if (weave.invisibleAnnotations != null) {
					for (AnnotationNode annotation : weave.invisibleAnnotations) {
						if (annotation.desc.equals(WEAVING)) {
							callOrigins(weave);
							agent.weaves.put(weave.name, weave);
						}
					}
				}
			}
		}
		inst.appendToSystemClassLoaderSearch(jar);
		inst.addTransformer(agent);
	}

	@Override
	public synchronized byte[] transform(ClassLoader loader, String className, Class<?> redefined,
			ProtectionDomain domain, byte[] bytes) {
		ClassNode weave = weaves.get(className);
		if (weave == null) {
			return null;
		}
		try {
			ClassNode target = new ClassNode();
			new ClassReader(bytes).accept(target, 0);
			merge(weave, target);
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(writer);
			return writer.toByteArray();
		} catch (Throwable t) {
			System.err.println("[valvadex] cannot weave " + className);
			t.printStackTrace();
			return null;
		}
	}

	/** Replaces each OriginMethod.call() with a call of the renamed original, given the parameters. */
	private static void callOrigins(ClassNode weave) {
		for (MethodNode method : weave.methods) {
			boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
			for (AbstractInsnNode insn : method.instructions.toArray()) {
				if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD)) {
					InsnList call = new InsnList();
					int slot = 0;
					if (!isStatic) {
						call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
					}
					for (Type type : Type.getArgumentTypes(method.desc)) {
						call.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
						slot += type.getSize();
					}
					call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, weave.name,
							method.name + ORIGIN_SUFFIX, method.desc, false));
					if (Type.getReturnType(method.desc) == Type.VOID_TYPE) {
						call.add(new InsnNode(Opcodes.ACONST_NULL));
					}
					method.instructions.insertBefore(insn, call);
					method.instructions.remove(insn);
				}
			}
		}
	}

	private static void merge(ClassNode weave, ClassNode target) {
		fields:
		for (FieldNode field : weave.fields) {
			for (FieldNode existing : target.fields) {
				if (existing.name.equals(field.name)) {
					continue fields;
				}
			}
			target.fields.add(field);
		}
		for (MethodNode method : weave.methods) {
			if (method.name.startsWith("<")) {
				continue;
			}
			for (MethodNode origin : target.methods) {
				if (origin.name.equals(method.name) && origin.desc.equals(method.desc)) {
					origin.name += ORIGIN_SUFFIX;
					origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
					break;
				}
			}
			target.methods.add(method);
		}
	}
}
