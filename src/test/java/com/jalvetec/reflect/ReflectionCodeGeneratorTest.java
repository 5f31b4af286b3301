/*
 * Runs the code generator on Greeter twice, once naming a packaged dispatcher class and once a
 * default-package one. It compiles both sources into a temporary directory with the system
 * compiler. It then loads the packaged dispatcher and checks that a response naming greet reaches
 * Greeter's default method.
 */
package com.jalvetec.reflect;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

public class ReflectionCodeGeneratorTest {

	@Test
	void theGeneratedClientDispatcherCompilesAndCallsTheNamedMethod() throws Exception {
		File source = new File("GreeterDispatcher.java");
		// and one of the default package
		File plain = new File("GreeterPlainDispatcher.java");
		File classes = Files.createTempDirectory("generated").toFile();
		try {
			ReflectionCodeGenerator.main(new String[] { Greeter.class.getName(), "com.jalvetec.reflect.GreeterDispatcher" });
			ReflectionCodeGenerator.main(new String[] { Greeter.class.getName(), "GreeterPlainDispatcher" });
			// The running tests' class path lets the generated sources see Greeter and the client
			// types; a result of 0 means both compiled.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
					"-cp", System.getProperty("java.class.path"), source.getPath(), plain.getPath()));
		} finally {
			// The generated sources are written to the working directory, so they are removed even
			// when the compiler fails.
			source.delete();
			plain.delete();
		}
		try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
			WsHttpClientUpdateable dispatcher = (WsHttpClientUpdateable) loader.loadClass("com.jalvetec.reflect.GreeterDispatcher")
					.getConstructor().newInstance();
			// The payload holds the method name followed by its arguments, so greet is called with
			// "ann" and 2, giving the entry "ann x2".
			dispatcher.onHttpResponse(null, new ID(2), new OpCode(), new ArrayList<Object>(List.of("greet", "ann", 2)));
		}
		assertEquals(List.of("ann x2"), Greeter.CALLS);
	}
}
