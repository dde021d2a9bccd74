/*
 * Compiles Java source files at runtime into dex files and adds them to the class loader that
 * loaded this class. Each source is named by the CRC32 of its contents, and a source whose
 * java_<crc>.dex already sits in the code cache is loaded without compiling. Every other source is
 * copied into the cache, compiled with Janino into .class files and turned into dex by the
 * reflectively created DexCompiler, with its inner classes merged into the same dex. Loading uses
 * the loader's addDexPath method when it has one, and otherwise appends to the dexElements array
 * of its pathList field by reflection.
 */
package com.pelvera.android.javacompiler;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.DexCompiler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.util.resource.InputStreamResource;
import org.codehaus.commons.compiler.util.resource.Resource;

public class XOneJavaCompiler
{
    /**
     * The compiled dex files are added to this loader, and Janino resolves referenced types
     * through it.
     */
    private static final ClassLoader PARENT_CLASS_LOADER = XOneJavaCompiler.class.getClassLoader();
    /**
     * When this is null, loading falls back to the pathList field.
     */
    private static final Method METHOD_ADD_DEX_PATH = WrapReflection.SafeGetMethod(XOneJavaCompiler.PARENT_CLASS_LOADER,
            "addDexPath", String.class);
    /**
     * Static fields initialize in declaration order, so PARENT_CLASS_LOADER must stay declared
     * above this field and METHOD_ADD_DEX_PATH, which both read it during initialization.
     */
    private static final Field FIELD_PATH_LIST = findPathListField();
    /**
     * When this is null, compileAndLoadJavaFiles and transpileJavaToDex return without doing any
     * work.
     */
    private static final DexCompiler DEX_COMPILER =
            (DexCompiler)WrapReflection.SafeNewInstance("com.pelvera.android.dexcompiler.dx.DxDexCompiler");

    private XOneJavaCompiler()
    {
    }

    /**
     * Each resource's getFile must point at a readable .java file, and a null or empty list does
     * nothing. Failures escape unchecked, so an error while compiling can come after the cached
     * dex files are already loaded.
     */
    @SuppressWarnings("unused")
    public static void compileAndLoadJavaFiles(final Context context, final ArrayList<InputStreamResource> classes)
            throws IOException, NoSuchAlgorithmException
    {
        if ((classes == null) || (classes.size() <= 0))
        {
            return;
        }

        final File codeCacheDir = XOneJavaCompiler.getCodeCacheDirectory(context);
        final ArrayList<InputStreamResource> filesToCompile = new ArrayList<>();
        final ArrayList<File> dexFilesToLoad = new ArrayList<>();

        XOneJavaCompiler.prepareFilesToCompile(codeCacheDir, classes, filesToCompile, dexFilesToLoad);

        // Early exit
        if ((filesToCompile.size() <= 0) && (dexFilesToLoad.size() <= 0))
        {
            return;
        }

        // Without a dex compiler nothing is loaded, not even dex files already found in the cache.
        if (XOneJavaCompiler.DEX_COMPILER == null)
        {
            return;
        }

        if (XOneJavaCompiler.PARENT_CLASS_LOADER == null)
        {
            throw new NullPointerException("Cannot get parent class loader");
        }

        // Cached dex files are loaded first, so sources being compiled can refer to their classes.
        if (dexFilesToLoad.size() > 0)
        {
            XOneJavaCompiler.loadDexFilesInParentClassLoader(dexFilesToLoad);
        }

        // Transpiling later reads codeCacheDir/<package path>/<name>.class and deletes the .java.
        // The sources are therefore copied there first, and the caller's originals are never deleted.
        if (filesToCompile.size() > 0)
        {
            // Copy all files to code cache directory
            for (InputStreamResource currentJavaClass : filesToCompile)
            {
                final File srcFile = currentJavaClass.getFile();

                final File copiedFile = Utils.copyFile(srcFile, new File(codeCacheDir, srcFile.getName()));
                currentJavaClass.setFile(copiedFile);
            }

            // Compile java to class
            final org.codehaus.janino.Compiler compiler = new org.codehaus.janino.Compiler();

            // Sources can use any class this loader can see.
            compiler.setIClassLoader(new org.codehaus.janino.ClassLoaderIClassLoader(XOneJavaCompiler.PARENT_CLASS_LOADER));
            // The class file path built below for each source assumes the output goes under
            // codeCacheDir in package subdirectories.
            compiler.setDestinationDirectory(codeCacheDir, false);

            try
            {
                // All sources are compiled together in one call, and any error aborts before any
                // dex is written for this batch.
                compiler.compile((Resource[])filesToCompile.toArray(new InputStreamResource[0]));
            }
            catch (Exception e)
            {
                throw ExceptionUtils.throwUnchecked(e);
            }

            // Transpile class to dex
            final ArrayList<File> newDexFiles = new ArrayList<>();
            for (InputStreamResource currentJavaClass : filesToCompile)
            {
                final File javaFile = currentJavaClass.getFile();
                final String javaFileName = javaFile.getName();
                // Strips the .java suffix, so Bar.java gives Bar.
                final String className = javaFileName.substring(0, javaFileName.length() - ".java".length());
                // This checksum is taken from the copy, and it matches the one
                // prepareFilesToCompile took from the original as long as the bytes are identical,
                // so a later call finds this dex in the cache.
                final String fileCrc32 = Utils.getFileChecksum(javaFile, "crc32", false);
                final File outputDexFile = new File(codeCacheDir, "java_" + fileCrc32 + ".dex");

                // For package com.foo this is com/foo, giving codeCacheDir/com/foo/Bar.class,
                // while without a package declaration the class file is looked for directly in
                // codeCacheDir.
                final String packagePath = XOneJavaCompiler.toInternalPackageName(
                    XOneJavaCompiler.getPackageNameFromJavaClass(javaFile));

                XOneJavaCompiler.transpileJavaToDex(javaFile,
                    new File(codeCacheDir, (TextUtils.isEmpty(packagePath) ? "" : packagePath + "/") + className + ".class"),
                    outputDexFile);

                newDexFiles.add(outputDexFile);
            }

            // Newly built dex files are loaded after the cached ones.
            XOneJavaCompiler.loadDexFilesInParentClassLoader(newDexFiles);
        }
    }

    /**
     * A source whose checksum-named dex already exists goes to dexFilesToLoad and every other
     * source goes to filesToCompile, both in input order.
     */
    private static void prepareFilesToCompile(final File codeCacheDir,
                                              final ArrayList<InputStreamResource> classes,
                                              final ArrayList<InputStreamResource> filesToCompile,
                                              final ArrayList<File> dexFilesToLoad)
            throws IOException, NoSuchAlgorithmException
    {
        for (InputStreamResource currentJavaClass : classes)
        {
            final File javaFile = currentJavaClass.getFile();
            final String fileCrc32 = Utils.getFileChecksum(javaFile, "crc32", false);
            final File dexFile = new File(codeCacheDir, "java_" + fileCrc32 + ".dex");

            if (dexFile.exists())
            {
                dexFilesToLoad.add(dexFile);
                continue;
            }

            filesToCompile.add(currentJavaClass);
        }
    }

    /**
     * Uses the code cache directory on API 21 and above and the general cache directory below
     * that, creating it if missing.
     */
    public static File getCodeCacheDirectory(final Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("Error, IXoneAndroidApp is null");
        }

        File codeCache;

        // Get code cache directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            codeCache = context.getCodeCacheDir();
        }
        else
        {
            codeCache = context.getCacheDir();
        }

        // Make sure the directory exists
        XOneJavaCompiler.makeDirectoryIfNeeded(codeCache);

        return codeCache;
    }

    /**
     * A directory that cannot be created throws before any source is copied into it.
     */
    private static void makeDirectoryIfNeeded(final File codeCache)
    {
        if (codeCache == null)
        {
            return;
        }

        if (!codeCache.exists())
        {
            if (!codeCache.mkdirs())
            {
                throw new RuntimeException("Cannot create code cache directory");
            }
        }
    }

    /**
     * Converts one compiled class and its inner classes into a single dex at targetDex. The class
     * bytes are read before the .java and .class files are deleted, and the main dex is written
     * before the inner classes are handled because it is the merge target.
     */
    private static void transpileJavaToDex(final File sourceJava, final File sourceClass, final File targetDex)
            throws IOException
    {
        if (XOneJavaCompiler.DEX_COMPILER == null)
        {
            return;
        }

        // Compile class to DEX
        final String classFileName = sourceJava.getName();
        final String classNameNoExtension = classFileName.substring(0, classFileName.length() - ".java".length());
        final String packageName = XOneJavaCompiler.getPackageNameFromJavaClass(sourceJava);
        final String packageNameInternal = XOneJavaCompiler.toInternalPackageName(packageName);

        // The internal name uses slashes, for example com/foo/Bar for class Bar in package
        // com.foo.
        byte[] dexBytes = XOneJavaCompiler.DEX_COMPILER.compile(Utils.readFileToByteArray(sourceClass),
            13,
            packageNameInternal + "/" + classNameNoExtension);

        // Delete java & class sources
        Utils.deleteFile(sourceJava);
        Utils.deleteFile(sourceClass);

        // Write dex
        Utils.writeFile(dexBytes, targetDex);

        final ArrayList<File> newDexFiles = new ArrayList<>();

        newDexFiles.add(targetDex);

        // Find additional inner classes registered through $ in the class name
        final File classFileParent = sourceClass.getParentFile();
        // Without a parent directory no inner classes can be listed, so the dex holds only the
        // main class.
        if (classFileParent == null)
        {
            return;
        }

        final File[] innerClasses = classFileParent.listFiles(new InnerClassFileFilter(classNameNoExtension));

        if ((innerClasses != null) && (innerClasses.length > 0))
        {
            for (File currentInnerClass : innerClasses)
            {
                final String innerClassFileName = currentInnerClass.getName();
                // Bar$1.class gives the name Bar$1 and the dex file Bar$1.dex beside it in the
                // package directory.
                final String innerClassNameNoExtension = innerClassFileName.substring(0,
                        innerClassFileName.indexOf(".class"));
                final File innerClassDexFile = new File(currentInnerClass.getParentFile(),
                        innerClassNameNoExtension + ".dex");
                final String innerPackageNameInternal = XOneJavaCompiler.toInternalPackageName(packageName);
                final byte[] innerClassBytes = Utils.readFileToByteArray(currentInnerClass);

                final byte[] innerDexBytes = XOneJavaCompiler.DEX_COMPILER.compile(innerClassBytes,
                        13,
                        innerPackageNameInternal + "/" + innerClassNameNoExtension);

                // Delete class
                Utils.deleteFile(currentInnerClass);

                // Write dex
                Utils.writeFile(innerDexBytes, innerClassDexFile);

                // Index 0 stays targetDex, which the merge below passes as its first argument.
                newDexFiles.add(innerClassDexFile);
            }

            // A merge happens only when inner classes exist, and the list passed to mergeDexFiles
            // still includes the main dex at index 0.
            if (newDexFiles.size() > 1)
            {
                final File mainClassDexFile = newDexFiles.get(0);

                XOneJavaCompiler.DEX_COMPILER.mergeDexFiles(mainClassDexFile, newDexFiles);
                newDexFiles.remove(mainClassDexFile);

                // After the merge only targetDex is kept, and each inner class dex is deleted.
                for (File currentDexFile : newDexFiles)
                {
                    Utils.deleteFile(currentDexFile);
                }
            }
        }
    }

    /**
     * A null or empty list returns early, which also keeps makeDexElements from reading the first
     * entry of an empty list.
     */
    private static void loadDexFilesInParentClassLoader(final ArrayList<File> dexFiles)
    {
        if (XOneJavaCompiler.PARENT_CLASS_LOADER == null)
        {
            throw new NullPointerException("Cannot get parent class loader");
        }

        if ((dexFiles == null) || (dexFiles.size() <= 0))
        {
            return;
        }

        // Load file in parent classloader
        if (XOneJavaCompiler.METHOD_ADD_DEX_PATH != null)
        {
            try
            {
                for (File currentDexFile : dexFiles)
                {
                    // Only this branch skips files that no longer exist.
                    if (!currentDexFile.exists())
                    {
                        continue;
                    }

                    XOneJavaCompiler.METHOD_ADD_DEX_PATH.invoke(XOneJavaCompiler.PARENT_CLASS_LOADER,
                            currentDexFile.getAbsolutePath());
                }
            }
            catch (Exception e)
            {
                throw ExceptionUtils.throwUnchecked(e);
            }
        }
        else if (XOneJavaCompiler.FIELD_PATH_LIST != null)
        {
            try
            {
                // pathList is the loader's object that holds the dexElements array which class
                // lookup walks.
                final Object pathList = XOneJavaCompiler.FIELD_PATH_LIST.get(XOneJavaCompiler.PARENT_CLASS_LOADER);

                final ArrayList<IOException> suppressedExceptions = new ArrayList<>();
                // Errors collected in suppressedExceptions are examined only after the new
                // elements are appended, so files that loaded still take effect.
                final Object[] dexElementsToAdd = XOneJavaCompiler.makeDexElements(pathList, dexFiles, suppressedExceptions);
                final Field dexElementsField = WrapReflection.SafeGetField(pathList, "dexElements");

                XOneJavaCompiler.expandFieldArray(pathList, dexElementsField, dexElementsToAdd);
                XOneJavaCompiler.checkForErrors(suppressedExceptions, pathList);
            }
            catch (Exception e)
            {
                throw ExceptionUtils.throwUnchecked(e);
            }
        }
        else
        {
            throw new IllegalStateException("No suitable method found for loading dex files");
        }
    }

    /**
     * The trimmed text must begin with "package ", so a file that opens with a comment or an
     * import gives an empty string. For "package com.foo;" the result is com.foo.
     */
    private static String getPackageNameFromJavaClass(final File javaFile)
            throws IOException
    {
        final String fileContents = Utils.readFile(javaFile).toString().trim();

        if (!fileContents.startsWith("package "))
        {
            return "";
        }

        final int semicolonIndex = fileContents.indexOf(";");
        // After the prefix check the semicolon is either absent (-1) or past index 7, so this only
        // catches a missing semicolon.
        if (semicolonIndex <= 0)
        {
            return "";
        }

        return fileContents.substring("package ".length(), semicolonIndex);
    }

    private static String toInternalPackageName(final String packageName)
    {
        if (TextUtils.isEmpty(packageName))
        {
            return "";
        }

        return packageName.replace(".", "/");
    }

    /**
     * Searches the loader's class and then only its direct superclass, and null means no pathList
     * field was found.
     */
    private static Field findPathListField()
    {
        // Look for our own pathList field from our own class loader
        if (XOneJavaCompiler.PARENT_CLASS_LOADER == null)
        {
            return null;
        }

        final Class<?> loaderClass = XOneJavaCompiler.PARENT_CLASS_LOADER.getClass();
        final Field field = WrapReflection.SafeGetField(loaderClass, "pathList");

        if (field != null)
        {
            return field;
        }

        // If we failed to find it, try fetching it from the class loader superclass
        final Class<?> superClass = loaderClass.getSuperclass();

        if (superClass == null)
        {
            return null;
        }

        return WrapReflection.SafeGetField(superClass, "pathList");
    }

    private static Object[] makeDexElements(final Object pathList,
                                            final ArrayList<File> filesToAdd,
                                            final ArrayList<IOException> suppressedExceptions)
            throws IllegalAccessException, InvocationTargetException
    {
        // Both candidate methods are invoked with the same three arguments.
        Method makeDexElementsMethod = WrapReflection.SafeGetMethod(pathList, "makeDexElements",
                ArrayList.class, File.class, ArrayList.class);

        if (makeDexElementsMethod == null)
        {
            makeDexElementsMethod = WrapReflection.SafeGetMethod(pathList, "makePathElements",
                    List.class, File.class, List.class);
        }

        if (makeDexElementsMethod == null)
        {
            throw new IllegalStateException("Method makeDexElements not found");
        }

        // Optimized .dex output directory, only needed on older API levels
        File outputDirectory = null;
        // API 19 and below get a directory for optimized output named optimized_java beside the
        // first dex file, and newer levels get null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            outputDirectory = new File(filesToAdd.get(0).getParentFile(), "optimized_java");

            if (!outputDirectory.exists())
            {
                if (!outputDirectory.mkdirs())
                {
                    throw new IllegalStateException("Cannot create optimized directory");
                }
            }
        }

        return (Object[])makeDexElementsMethod.invoke(pathList, filesToAdd, outputDirectory, suppressedExceptions);
    }

    /**
     * Three existing elements plus two new ones give an array of five, with the new ones at
     * indexes 3 and 4.
     */
    private static void expandFieldArray(final Object classLoader,
                                         final Field field,
                                         final Object[] listToAdd)
            throws IllegalArgumentException, IllegalAccessException
    {
        if (field == null)
        {
            throw new NullPointerException("Cannot expand field array, field argument is null");
        }

        // Get the original value
        final Object[] original = (Object[])field.get(classLoader);

        if (original == null)
        {
            throw new NullPointerException("Cannot expand field array, cannot get value");
        }

        // Get the type of array
        final Class<?> type = original.getClass().getComponentType();

        if (type == null)
        {
            throw new NullPointerException("Cannot expand field array, type == null");
        }

        // Create output array
        final Object[] combined = (Object[])Array.newInstance(type, original.length + listToAdd.length);

        // Copy both of them into the array used in the output
        System.arraycopy(original, 0, combined, 0, original.length);
        System.arraycopy(listToAdd, 0, combined, original.length, listToAdd.length);

        // Set the output array with the expanded data
        field.set(classLoader, combined);
    }

    /**
     * Does nothing when no errors were collected. Otherwise it logs each error, stores them ahead
     * of any earlier ones in dexElementsSuppressedExceptions and throws the first new one. If that
     * field is missing it returns without throwing.
     */
    private static void checkForErrors(final ArrayList<IOException> suppressedExceptions, final Object pathList)
    {
        if (suppressedExceptions.size() <= 0)
        {
            return;
        }

        // print for logs
        for (IOException exception : suppressedExceptions)
        {
            exception.printStackTrace();
        }

        final Field suppressedExceptionsField = WrapReflection.SafeGetField(pathList, "dexElementsSuppressedExceptions");

        if (suppressedExceptionsField == null)
        {
            return;
        }

        // Merge current exception array with new ones and update the value
        IOException[] previousExceptions = (IOException[])WrapReflection.SafeInvokeGetField(pathList, suppressedExceptionsField);
        final IOException[] combinedExceptions;

        if (previousExceptions == null)
        {
            combinedExceptions = suppressedExceptions.toArray(new IOException[0]);
        }
        else
        {
            // With one new and two earlier exceptions the array has three slots, with the new one
            // at 0 and the earlier ones at 1 and 2.
            combinedExceptions = new IOException[suppressedExceptions.size() + previousExceptions.length];

            // toArray writes the new exceptions from index 0 and nulls the slot after them, which
            // the copy below then overwrites.
            suppressedExceptions.toArray(combinedExceptions);
            System.arraycopy(previousExceptions, 0, combinedExceptions, suppressedExceptions.size(), previousExceptions.length);
        }

        WrapReflection.SafeInvokeSetField(pathList, suppressedExceptionsField, combinedExceptions);
        throw ExceptionUtils.throwUnchecked(suppressedExceptions.get(0));
    }
}
