package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

/**
 * Abstract interface for actions that operate on all of the mappings
 * in a repository.
 *
 */
public interface RootAction extends WorkbenchAction {
	/**
	 * Runs against the repository as a whole. No selection is passed.
	 */
	public void doAction(IdeMappingRepository repos);
}
