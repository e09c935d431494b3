/*
 * Family of generic callback contracts nested inside a no-argument callback. Together they cover
 * zero to three parameters, each with and without a return value. In the WithRet variants, the
 * first type parameter types what onCalledBack returns.
 */
package com.zalnotor.tokulibraryandroid.interfaces;

public interface ICallbackEmpty {

	public void onCalledBack();

	/**
	 * Same as the outer callback, except it returns a value to the caller.
	 */
	public interface ICallbackEmptyWithRet<ReturnType> {
		public ReturnType onCalledBack();
	}

	public interface ICallbackSingle<FirstParamType> {
		public void onCalledBack(FirstParamType p1);
	}

	public interface ICallbackSingleWithRet<ReturnType, FirstParamType> {
		public ReturnType onCalledBack(FirstParamType p1);
	}

	public interface ICallbackDouble<FirstParamType, SecondParamType> {
		public void onCalledBack(FirstParamType p1, SecondParamType p2);
	}

	public interface ICallbackDoubleWithRet<ReturnType, FirstParamType, SecondParamType> {
		public ReturnType onCalledBack(FirstParamType p1, SecondParamType p2);
	}

	public interface ICallbackTripple<FirstParamType, SecondParamType, ThirdParamType> {
		public void onCalledBack(FirstParamType p1, SecondParamType p2, ThirdParamType p3);
	}

	public interface ICallbackTrippleWithRet<ReturnType, FirstParamType, SecondParamType, ThirdParamType> {
		public ReturnType onCalledBack(FirstParamType p1, SecondParamType p2, ThirdParamType p3);
	}
}
