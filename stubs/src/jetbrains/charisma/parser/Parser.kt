// Stand-in for the host's filter parser keys and date values (jetbrains.charisma.parser).
package jetbrains.charisma.parser

import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey

/** The key of the tree of field names, the bean "categoryTreeKey". */
class CategoryTreeKey : IdentityPrefixCollectionKey<BaseFieldNode<*>>

class DateFieldService {
    fun isDatePeriodFieldValue(value: IFieldValue<*>) = value.fieldValue is DatePeriod
}

val dateFieldService = DateFieldService()
