package com.dornemex.bos.ctrl.jcr.search;

import com.dornemex.bos.ctrl.jcr.NamespaceUtil;
import com.dornemex.bos.ctrl.jcr.SMResource;

import java.util.ArrayList;
import java.util.List;

/**
 * What SMFolder.search looks for below a folder. toString() gives the XPath part that follows
 * the folder's path, for example "//*[@ctrl:content and @ctrl:author = 'Li']".
 */
public class SMSearchInfo {
	private int resType = 0;
	private List conditions = new ArrayList();

	/** SMResource.ResType_File or SMResource.ResType_Folder; any other value finds both. */
	public void setResType(int resType) {
		this.resType = resType;
	}

	/** Finds only resources whose property key has this value. */
	public void addProperty(String key, String value) {
		conditions.add(new StringBuffer("@").append(NamespaceUtil.tie(key)).append(" = '")
				.append(value.replace("'", "''")).append('\'').toString());
	}

	public String toString() {
		List all = new ArrayList();
		if (resType == SMResource.ResType_File) {
			all.add("@" + NamespaceUtil.tie(SMResource.Attr_Content));
		} else if (resType == SMResource.ResType_Folder) {
			all.add("not(@" + NamespaceUtil.tie(SMResource.Attr_Content) + ")");
		}
		all.addAll(conditions);
		StringBuffer sb = new StringBuffer("//*");
		if (!all.isEmpty()) {
			sb.append('[').append(String.join(" and ", all)).append(']');
		}
		return sb.toString();
	}
}
