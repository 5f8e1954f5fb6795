package jp.lordarex;

public final class R {}
