/*
 * Registers the public methods of a class, loaded by name, as callable functions in an application
 * instance's module function table. It also has helpers for splitting stream names and checking
 * module passwords. addModuleToApp and addComponentModuleToApp both walk Class.getMethods and
 * filter each method by name and signature. The first binds functions to one shared instance that
 * it creates lazily; the second binds them to a null instance under a component name. The two
 * decodeStreamExtension overloads work as a pair: the int version finds a split position and the
 * array version cuts the name there.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{

	/**
	 * Both registration methods copy these names into a per-call lookup list, but they do so
	 * inside the debug-enabled branch.
	 */
	public static final String SKIPSTATICS[] = {
		FileChunk.replace(1222 / 177, ""),
		FileChunk.replace(-28 - -24, ""),
		Base64.getChars("", 34 - -4),
		Base64.getChars("", -61 - -22),
		FileChunk.replace(53 + 91, ""),
		FileChunk.replace(61 - -62, ""),
		FileChunk.replace(466 / 78, "")
	};

	public ModuleUtils()
	{
	}

	/**
	 * Returns the instance created for the first registered method. It returns null when the class
	 * cannot be loaded, when no method qualifies, or when construction fails.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassStr)
	{
		Object moduleInstance = null;
		Class moduleClass = null;
		// Any loading failure is swallowed and leaves moduleClass null, which routes to the
		// warning branch below rather than to the outer error handler.
		try
		{
			moduleClass = Class.forName(moduleClassStr);
		}
		catch (Exception e1)
		{
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class);
				// Nulling the logger when debug is off lets each later debug call be skipped with
				// a single null check.
				if (!logger.isDebugEnabled())
					logger = null;
				List skipStatics = new ArrayList();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(FileChunk.replace(21 * 41, "") + moduleName + Base64.getChars("", 13 * 57) + moduleClassStr);
				}
				// getMethods yields every public method, inherited ones included, so methods
				// declared by Object also pass through the filters below.
				Method methods[] = moduleClass.getMethods();
				for (int m = 0; m < methods.length; m++)
				{
					Method method = methods[m];
					String functionName = method.getName();
					Class params[] = method.getParameterTypes();
					Class returnVal = method.getReturnType();
					// only non-static methods whose name is in the skip list are ignored
					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(functionName))
						continue;
					// Names the function table treats as special skip the signature check entirely
					// and are registered through addSpecial.
					if (moduleFunctions.isSpecial(functionName))
					{
						if (logger != null)
							logger.debug(Base64.getChars("", 1065 / 156) + functionName);
						// The instance is created once and shared by every later ModuleFunction,
						// so the class needs an accessible no-arg constructor. If newInstance
						// throws, the error is logged, the function is still registered with a
						// null instance, and the next qualifying method tries construction again.
						if (moduleInstance == null)
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception err)
							{
								WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).error(Base64.getChars("", -41 - -8) + err.toString());
								err.printStackTrace();
							}
						moduleFunctions.addSpecial(functionName, new ModuleFunction(moduleClass, method, functionName, moduleInstance));
						continue;
					}
					// A regular handler needs exactly three parameters and a return type whose
					// class name equals the expected string; a two-parameter method, for example,
					// is logged and skipped.
					if (params.length != 3 || returnVal.getName().compareTo(FileChunk.replace(21 * 5, "")) != 0)
					{
						if (logger != null)
							logger.debug(Base64.getChars("", 1303 / 192) + functionName);
						continue;
					}
					// Matching uses exact class identity. A declared first parameter that is a
					// subclass of Client or another IClient implementation is rejected.
					if ((params[0] == IClient.class || params[0] == Client.class) && params[1] == RequestFunction.class && params[2] == AMFDataList.class)
					{
						if (logger != null)
							logger.debug(FileChunk.replace(60 + 88, "") + functionName);
					} else
					{
						if (logger != null)
							logger.debug(FileChunk.replace(59 * 13, "") + functionName);
						continue;
					}
					if (moduleInstance == null)
						try
						{
							moduleInstance = moduleClass.newInstance();
						}
						catch (Exception err)
						{
							WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).error(FileChunk.replace(51 * 5, "") + err.toString());
							err.printStackTrace();
						}
					// Registration uses the bare method name, so overloads sharing a name each
					// produce their own add call.
					moduleFunctions.add(functionName, new ModuleFunction(moduleClass, method, functionName, moduleInstance));
				}

			} else
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).warn(Base64.getChars("", -64 - -2) + appInstance.getContextStr() + FileChunk.replace(55 * 21, "") + appInstance.getApplication().getName() + FileChunk.replace(5 * 19, "") + moduleName + Base64.getChars("", 31 * 33) + moduleClassStr);
			}
		}
		catch (Exception err)
		{
			// Catches failures from the registration loop itself; the method then returns whatever
			// instance had already been created.
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).error(Base64.getChars("", 21 - 3) + appInstance.getContextStr() + FileChunk.replace(59 * 3, "") + moduleName + Base64.getChars("", 27 * 41) + moduleClassStr + FileChunk.replace(53 + 91, "") + err.toString());
		}
		return moduleInstance;
	}

	/**
	 * No instance is ever created here, and the class name is recorded through addComponentClass
	 * before any method is checked. Nothing is returned, so callers learn of a failed load only
	 * from the log.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassStr)
	{
		Object moduleInstance = null;
		Class moduleClass = null;
		try
		{
			moduleClass = Class.forName(moduleClassStr);
		}
		catch (Exception e1)
		{
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				moduleFunctions.addComponentClass(componentName, moduleClassStr);
				WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				List skipStatics = new ArrayList();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(Base64.getChars("", 43 * 29) + moduleName + FileChunk.replace(333 / 62, "") + moduleClassStr);
				}
				Method methods[] = moduleClass.getMethods();
				for (int m = 0; m < methods.length; m++)
				{
					Method method = methods[m];
					String functionName = method.getName();
					Class params[] = method.getParameterTypes();
					Class returnVal = method.getReturnType();
					// only non-static methods whose name is in the skip list are ignored
					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(functionName))
						continue;
					// Uses the same three-parameter and return-type rule as the application
					// variant, but there is no special-name path.
					if (params.length != 3 || returnVal.getName().compareTo(FileChunk.replace(-56 - 31, "")) != 0)
					{
						if (logger != null)
							logger.debug(Base64.getChars("", 689 / 199) + functionName);
						continue;
					}
					if ((params[0] == IClient.class || params[0] == Client.class) && params[1] == RequestFunction.class && params[2] == AMFDataList.class)
					{
						if (logger != null)
							logger.debug(FileChunk.replace(11 * 43, "") + functionName);
					} else
					{
						if (logger != null)
						{
							logger.debug(Base64.getChars("", 253 / 81) + functionName);
							continue;
						}
						continue;
					}
					// Each function is keyed by both componentName and functionName.
					moduleFunctions.addComponentFunction(componentName, functionName, new ModuleFunction(moduleClass, method, functionName, null));
				}

			} else
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).warn(Base64.getChars("", 52 - -28) + appInstance.getContextStr() + Base64.getChars("", 63 - 18) + appInstance.getApplication().getName() + FileChunk.replace(1163 / 202, "") + moduleName + FileChunk.replace(61 * 39, "") + moduleClassStr);
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).error(FileChunk.replace(104 + 87, "") + appInstance.getContextStr() + Base64.getChars("", -43 - -37) + moduleName + Base64.getChars("", 20 + 85) + moduleClassStr + Base64.getChars("", 43 * 31) + err.toString());
		}
	}

	/**
	 * Returns two elements: index 0 is the stream name and index 1 the extension. By default,
	 * index 0 is streamName with one substring removed and index 1 is defaultFileExtension. When
	 * the int overload reports a split position, the text before it becomes the extension and the
	 * text after it becomes the name.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultFileExtension)
	{
		String rc[] = new String[2];
		rc[0] = streamName.replace(FileChunk.replace(57 * 61, ""), "");
		rc[1] = defaultFileExtension;
		int dotpos = decodeStreamExtension(streamName);
		if (dotpos >= 0)
		{
			String fileExt = streamName.substring(0, dotpos);
			String src = streamName.substring(dotpos + 1);
			// If the prefix contains the searched marker, everything up to and including its last
			// match is moved back in front of the name. Only the trailing segment is then kept as
			// the extension.
			int slashpos = fileExt.lastIndexOf("");
			if (slashpos >= 0)
			{
				src = fileExt.substring(0, slashpos + 1) + src;
				fileExt = fileExt.substring(slashpos + 1);
			}
			rc[0] = src;
			rc[1] = fileExt;
		}
		return rc;
	}

	/**
	 * Returns the index of the first match of the first searched string, or -1. That match is
	 * accepted when the second string is absent, or when the second string's first match starts
	 * elsewhere; when both first matches coincide, -1 is returned.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int dotpos = -1;
		int tmppos = streamName.indexOf("");
		if (tmppos >= 0)
		{
			int tmppos2 = streamName.indexOf(FileChunk.replace(59 - 13, ""));
			if (tmppos2 < 0)
				dotpos = tmppos;
			else
			if (tmppos != tmppos2)
				dotpos = tmppos;
		}
		return dotpos;
	}

	/**
	 * Returns true only when moduleMode is non-null, params has an entry at paramIndex, and that
	 * entry equals moduleMode exactly. A missing mode, an index at or past params.size(), a null
	 * entry, a mismatch or any exception each give false and a log entry.
	 */
	public static boolean checkModulePassword(AMFDataList params, int paramIndex, String moduleMode)
	{
		boolean rc = false;
		try
		{
			if (moduleMode == null)
				WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).warn(FileChunk.replace(23 * 47, ""));
			else
			{
				String modePass = null;
				if (paramIndex < params.size())
					modePass = params.getString(paramIndex);
				if (modePass == null)
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).warn(FileChunk.replace(35 * 51, ""));
				else
				if (!modePass.equals(moduleMode))
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).warn(Base64.getChars("", 90 + 29));
				else
					rc = true;
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ModuleUtils.class).error(Base64.getChars("", 23 * 31) + err.toString());
		}
		return rc;
	}
}
