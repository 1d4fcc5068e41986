/*
 * Maps single-letter execution status codes to statuses whose display names are loaded in the
 * current language.
 */
package kd.fi.fcc.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum FccExecuteStatusEnum {
	/**
	 * 正常
	 */
	PASS("S", new MultiLangEnumBridge("正常","FccExecuteStatusEnum_1","fi-fcc-common")),
	/**
	 * 警告
	 */
	WARN("W", new MultiLangEnumBridge("警告","FccExecuteStatusEnum_2","fi-fcc-common")),
	/**
	 * 错误
	 */
	ERROR("E", new MultiLangEnumBridge("错误","FccExecuteStatusEnum_3","fi-fcc-common")),
	/**
	 * 进行中
	 */
	DOING("P", new MultiLangEnumBridge("进行中","FccExecuteStatusEnum_4","fi-fcc-common")),
	/**
	 * 未开始
	 */
	NOT_START("N", new MultiLangEnumBridge("未开始","FccExecuteStatusEnum_5","fi-fcc-common"));



	/**
	 * Code that getCallType matches on, e.g. "W" for WARN.
	 */
	private String type;

	private MultiLangEnumBridge name;

	FccExecuteStatusEnum(String type, MultiLangEnumBridge name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Resolves the localized text on every call through loadKDString rather than storing it.
	 */
	public String getName() {
		return name.loadKDString();
	}
	
	/**
	 * Linear scan by code; a null or unknown code such as "X" matches nothing and returns null, so
	 * callers must check the result.
	 */
	public static FccExecuteStatusEnum getCallType(String type) {
		for (FccExecuteStatusEnum field : FccExecuteStatusEnum.values()) {
			if (field.getType().equals(type)) {
				return field;
			}
		}
		return null;
	}
}
