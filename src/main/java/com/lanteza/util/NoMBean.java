package com.lanteza.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention so the annotation can be read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NoMBean
{
}
