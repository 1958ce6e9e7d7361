/*
 * Records where an error happened (source file, line, method name and a rendered stack trace) for
 * sending as a Tree or for passing between components as a Parcelable. The factories build it from
 * a trace string, an array of StackTraceElements or a Throwable, and they take the file, line and
 * method from the array's first element. Each frame renders as one line "Class.method
 * (File:line)". Fields not given to a constructor keep their empty-string or zero defaults.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DebugInfo implements Parcelable
{
	public static final Parcelable.Creator<DebugInfo> CREATOR = new Parcelable.Creator<DebugInfo> ()
	{
		@Override
		public DebugInfo[] newArray (int size)
		{
			return new DebugInfo[size];
		}
		@Override
		public DebugInfo createFromParcel (Parcel source)
		{
			return new DebugInfo (source);
		}
	};

	private String stacktrace = "";
	public String getStacktrace ()
	{
		return stacktrace;
	}

	private String file = "";
	public String getFile ()
	{
		return file;
	}

	private int line = 0;
	public int getLine ()
	{
		return line;
	}

	private String function = "";
	public String getFunction ()
	{
		return function;
	}

	public DebugInfo (String file, int line, String function, String stacktrace)
	{
		this.file = file;
		this.line = line;
		this.function = function;
		this.stacktrace = stacktrace;
	}

	public DebugInfo (String file, int line, String function)
	{
		this.file = file;
		this.line = line;
		this.function = function;
	}

	public DebugInfo (String file, int line)
	{
		this.file = file;
		this.line = line;
	}

	public DebugInfo (String file)
	{
		this.file = file;
	}

	public DebugInfo ()
	{
	}

	public DebugInfo (Parcel src)
	{
		readFromParcel (src);
	}

	public Tree toTree ()
	{
		Tree di = new Tree ();
		di.setValue ("stacktrace", stacktrace);
		di.setValue ("file", file);
		di.setValue ("line", line);
		di.setValue ("function", function);
		return di;
	}

	/**
	 * Only the trace text is filled; file and function stay empty and line stays 0.
	 */
	public static DebugInfo fromStacktrace (String stacktrace)
	{
		DebugInfo di = new DebugInfo ();
		di.stacktrace = stacktrace;
		return di;
	}

	public static DebugInfo fromStacktrace (StackTraceElement[] stacktrace)
	{
		// A null array yields null, and an empty array yields a DebugInfo whose trace reads
		// "(empty)" with no location.
		DebugInfo di = null;
		if (stacktrace == null)
		{
			// do nothing
		}
		else if (stacktrace.length == 0)
		{
			di = fromStacktrace ("(empty)");
		}
		else
		{
			StackTraceElement tip = stacktrace[0];
			String file = tip.getFileName ();
			int line = tip.getLineNumber ();
			String function = tip.getClassName () + "." + tip.getMethodName ();
			di = new DebugInfo (file, line, function, stacktraceToString (stacktrace));
		}
		return di;
	}

	public static DebugInfo fromThrowable (Throwable ex)
	{
		// Requires at least one stack frame, since index 0 is read directly.
		StackTraceElement tip = ex.getStackTrace ()[0];
		String file = tip.getFileName ();
		int line = tip.getLineNumber ();
		String function = tip.getClassName () + "." + tip.getMethodName ();
		StringBuilder stacktrace = new StringBuilder ();
		Throwable cause = ex.getCause ();
		// Walks the outer trace once. Whenever a frame equals the first frame of the current
		// cause, a "--- caused by Type (message)" marker is written before that frame and the next
		// cause in the chain becomes the target. For example, outer frames A, B, C with a cause
		// whose top frame equals B render as A, marker, B, C.
		for (StackTraceElement ste : ex.getStackTrace ())
		{
			if (cause != null)
			{
				StackTraceElement causeTip = cause.getStackTrace ()[0];
				if (ste.equals (causeTip))
				{
					stacktrace.append ("--- caused by " + cause.getClass ().getName () + " (" + cause.getMessage () + ")\n");
					cause = cause.getCause ();
				}
			}
			stacktrace.append (stacktraceElementToString (ste));
		}
		return new DebugInfo (file, line, function, stacktrace.toString ());
	}

	private static String stacktraceToString (StackTraceElement[] stacktrace)
	{
		String s;
		if (stacktrace == null)
		{
			s = null;
		}
		else
		{
			StringBuilder sb = new StringBuilder ();
			for (StackTraceElement ste : stacktrace)
			{
				sb.append (stacktraceElementToString (ste));
			}
			s = sb.toString ();
		}
		return s;
	}

	private static String stacktraceElementToString (StackTraceElement ste)
	{
		String s = ste.getClassName () + "." + ste.getMethodName ();
		// A frame without file information renders its file part as "null", since string
		// concatenation prints null that way.
		String s1 = " (" + ste.getFileName () + ":" + ste.getLineNumber () + ")";
		return s + s1 + "\n";
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		// The field order here must match readFromParcel exactly, because the parcel carries no
		// field names.
		dest.writeString (stacktrace);
		dest.writeString (file);
		dest.writeInt (line);
		dest.writeString (function);
	}

	public final void readFromParcel (Parcel src)
	{
		stacktrace = src.readString ();
		file = src.readString ();
		line = src.readInt ();
		function = src.readString ();
	}
}
