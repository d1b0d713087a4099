/*
 * Maps a sync element's tag name to the record class that parses it and returns the parsed record,
 * or null for tags it does not know. Tags "m" and "n" are parsed but kept only when
 * FrameManager.sourceType is 0, and a live one of them also sets a prompt asking to regenerate
 * fixed items. The "wac-prefer" tag yields no record; its text is written into UserInfo or
 * UserProfileDao, and UserInfo is then saved.
 */
package com.lanrovan.sync;

import android.content.res.Resources;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.UserProfileDao;
import com.lanrovan.data.AccountInfo;
import com.lanrovan.data.AccountTypeRecord;
import com.lanrovan.data.IncomeType;
import com.lanrovan.data.Loan;
import com.lanrovan.data.Member;
import com.lanrovan.data.MoneyType;
import com.lanrovan.data.NewsType;
import com.lanrovan.data.OutgoMainType;
import com.lanrovan.data.OutgoSubType;
import com.lanrovan.data.PaybackRecord;
import com.lanrovan.data.ProjectInfo;
import com.lanrovan.data.RegularOutgo;
import com.lanrovan.data.ScheduleIncome;
import com.lanrovan.data.ShortcutInfo;
import com.lanrovan.data.TradeTarget;
import com.lanrovan.data.XmlRecord;
import com.lanrovan.takepic.R;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ElementParser extends SyncHandler {
    /**
     * The text comes from FrameManager's context, so that context must be available whenever an
     * "m" or "n" record is parsed.
     */
    private void showFixItemPrompt() {
        Resources resources = FrameManager.getInstance().getContext().getResources();
        // prompt to regenerate the fixed items
        setInfo(resources.getString(R.string.promptGenerateFixItem));
    }

    @Override
    protected final XmlRecord parseRecord(String tagName, Element current) {
        // A null tag or element gives null, as does any tag not matched below, because item starts
        // as null.
        if (tagName == null || current == null) {
            return null;
        }
        
        XmlRecord item = null;
        if (tagName.equalsIgnoreCase("h")) {
            item = MoneyType.fromXml(current);
        } else if (tagName.equalsIgnoreCase("i")) {
            item = AccountTypeRecord.fromElement(current);
        } else if (tagName.equalsIgnoreCase("a")) {
            item = AccountInfo.fromXml(current);
        } else if (tagName.equalsIgnoreCase("b")) {
            item = Member.fromXml(current);
        } else if (tagName.equalsIgnoreCase("f")) {
            item = ProjectInfo.fromXml(current);
        } else if (tagName.equalsIgnoreCase("g")) {
            item = TradeTarget.fromXml(current);
        } else if (tagName.equalsIgnoreCase("d")) {
            item = OutgoMainType.fromXml(current);
        } else if (tagName.equalsIgnoreCase("e")) {
            item = OutgoSubType.fromXml(current);
        } else if (tagName.equalsIgnoreCase("c")) {
            item = IncomeType.fromXml(current);
        } else if (tagName.equalsIgnoreCase("m")) {
            RegularOutgo regular = RegularOutgo.fromXml(current);
            // The prompt is set only for a record not marked deleted and only when sourceType is
            // 0; with any other sourceType the record is parsed, then dropped by the next line.
            if (regular != null && !regular.isDeleted() && FrameManager.sourceType == 0) {
                showFixItemPrompt();
            }
            item = FrameManager.sourceType == 0 ? regular : null;
        } else if (tagName.equalsIgnoreCase("n")) {
            ScheduleIncome income = ScheduleIncome.fromXml(current);
            if (income != null && !income.isDeleted() 
                    && FrameManager.sourceType == 0) {
                showFixItemPrompt();
            }
            item = FrameManager.sourceType == 0 ? income : null;
        } else if (tagName.equalsIgnoreCase("bc")) {
            item = Loan.fromXml(current);
        } else if (tagName.equalsIgnoreCase("bk")) {
            item = PaybackRecord.fromElement(current);
        } else if (tagName.equalsIgnoreCase("bo")) {
            item = ShortcutInfo.fromXml(current);
        } else if (tagName.equalsIgnoreCase("bb")) {
            item = NewsType.fromXml(current);
        } else if (tagName.equalsIgnoreCase("wac-prefer")) {
        	// For example, <wac-prefer key='multiPhone'>1</wac-prefer>, as built by
        	// SyncRequestBuilder.buildPreferRequest, stores "1" under MultiPhoneAccount; other key
        	// values are ignored.
        	NamedNodeMap attrs = current.getAttributes();	
        	if (attrs == null) {
				// Without attributes nothing is saved and no record is returned.
				return null;
			}
			int size = attrs.getLength();
			for (int j = 0; j < size; j++) {
				String name = attrs.item(j).getNodeName();
				String value = attrs.item(j).getNodeValue();
				if (name.equalsIgnoreCase("key")) {
					if (value.equalsIgnoreCase("moneyType")) {
						Node node = current.getFirstChild();
						// An empty element has no first child, so the stored preference is left
						// unchanged.
						if (node != null && node.getNodeValue() != null) {
							UserInfo.getInstance().setDefaultMoneyType(
									node.getNodeValue());
						}
					} else if (value.equalsIgnoreCase("multiPhone")) {
						Node node = current.getFirstChild();
						if (node != null && node.getNodeValue() != null) {
							UserProfileDao.setProperty("MultiPhoneAccount", node.getNodeValue());
						}
					}
				}	
			}
			// Saved once after the attribute loop, even when no key matched; item stays null for
			// this tag.
			UserInfo.getInstance().save();
        }

        return item;
    }

}
