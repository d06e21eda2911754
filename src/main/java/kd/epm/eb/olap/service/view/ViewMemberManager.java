package kd.epm.eb.olap.service.view;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * View members.
 */
public class ViewMemberManager {

    /**
     * The quotes a change of a view's members leaves valid: business rules and permission-control
     * dimensions work on the dimension's members, not on a view's.
     */
    public static final Set<MemberQuoteResourceEnum> excludeResourceEnum = Collections.unmodifiableSet(
            EnumSet.of(MemberQuoteResourceEnum.BizRule, MemberQuoteResourceEnum.PermControlDim));
}
