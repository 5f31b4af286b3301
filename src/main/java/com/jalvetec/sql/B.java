/*
 * Concrete A adding no members; key and description behave as in A.
 */
package com.jalvetec.sql;

class B extends A {
	
	
	
}
