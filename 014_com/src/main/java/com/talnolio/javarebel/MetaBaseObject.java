/*
 * A Reloadable base that keeps its InstanceState in a transient field and reports _jr$iUpd as
 * true.
 */
package com.talnolio.javarebel;

public class MetaBaseObject extends Reloadable {
	private transient InstanceState _jr$meta;

	public MetaBaseObject() {
	}
	
	public MetaBaseObject(Reloadable org) {
		super(org);
	}

	@Override
	public final InstanceState _jr$gShr() {
		// The state is created on first access from this object and kept afterwards, until
		// _jr$sShr replaces it.
		if (_jr$meta == null)
			_jr$meta = InstanceState.create(this);
		return _jr$meta;
	}

	@Override
	public final void _jr$sShr(InstanceState w) {
		_jr$meta = w;
	}


	@Override
	public final boolean _jr$iUpd() {
		return true;
	}
}
