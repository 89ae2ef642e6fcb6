/*
 * Maps a path element to a concrete TargetFramework through the Type enum, where each constant
 * carries the path element that selects it. create returns a GenericTargetFramework when no
 * constant matches.
 */
package co.com.zalmeto.sla.apphub.api;

public abstract class TargetFramework {

	public enum Type {
		JSP("web"), NG("ng"), FACES("faces");

		private String path;

		Type(String path) {
			this.path = path;
		}

		public String getPathElement() {
			return path;
		}

	};

	private Type type;

	public TargetFramework(Type type) {
		this.type = type;
	}

	/**
	 * The base validation accepts every framework and returns true whatever throwOnInvalid is.
	 */
	public boolean validate(boolean throwOnInvalid) {
		return true;
	}

	public static TargetFramework create(String pathElement) {
		for (Type type : Type.values()) {
			// Matching is exact and case-sensitive. A null pathElement never equals a constant's
			// path, so it falls through to the generic framework.
			if (!type.getPathElement().equals(pathElement)) {
				continue;
			}

			switch (type) {
			case JSP:
				return new JspTargetFramework();
			case FACES:
				return new JsfTargetFramework();
			case NG:
				return new NgTargetFramework();
			default:
				return new GenericTargetFramework();
			}
		}

		return new GenericTargetFramework();
	}

	public Type getType() {
		return type;
	}
}
