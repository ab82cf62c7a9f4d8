package com.tibco.ep.dtm.dispatch;

import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.invoke.Parameter;

/**
 * Class that provides a base parameter for parameters passed to DirectedTarget
 *
 */
@Managed
@SuppressWarnings("serial")
public class DirectedTargetParameter extends Parameter
{

}
