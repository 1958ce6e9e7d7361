package com.bradeto.mapapi;

public class R {
	public R(){}
}
