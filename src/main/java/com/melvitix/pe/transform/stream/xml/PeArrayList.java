/*
 * ArrayList subtype that declares no members and behaves as ArrayList.
 */
package com.melvitix.pe.transform.stream.xml;

import java.util.ArrayList;

public class PeArrayList extends ArrayList {

}
