package com.me.opmanager.extranet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Copies of the installation roots, and child JVMs started with the JVM options of the README.
 */
public final class TestRoots
{
    /** Copies install/<name> of the repository into dest, which is empty or absent. */
    public static File copy(String name, Path dest) throws IOException
    {
        Path src = new File(System.getProperty("user.dir"), "install/" + name).toPath();
        try (Stream<Path> files = Files.walk(src))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Files.copy(p, dest.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dest.toFile();
    }

    /** The command line of a child JVM on this classpath that runs args (a main class and its arguments). */
    public static List<String> java(String... args)
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "-Djavax.xml.parsers.DocumentBuilderFactory=com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",
                "-Djavax.xml.parsers.SAXParserFactory=com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
                "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.www.protocol.https=ALL-UNNAMED"));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }
}
