/*
 * Runs the pack selection step in console mode. Packs are indexed by name and walked in that
 * order. Each installable required pack is added without a question, and each installable optional
 * pack gets a yes/no question. The result is stored as the selected packs. run rebuilds the index
 * and the list on every call, so a rerun starts from the selection stored by the previous pass.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.exception.ResourceNotFoundException;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.api.resource.Messages;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.installer.util.PackHelper;
import com.izforge.izpack.panels.packs.PacksConsolePanel;
import com.izforge.izpack.util.Console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class PacksProgrammerConsolePanel extends PacksConsolePanel
{
	private Messages messages;
	private HashMap<String, Pack> names;
	private List<Pack> selectedPacks;
	private Prompt prompt;
	private InstallData installData;

	/**
	 * Creates a new instance.
	 *
	 * @param panel
	 *                the panel
	 * @param installData
	 *                the installation data
	 * @param prompt
	 *                the prompt
	 */
	public PacksProgrammerConsolePanel(PanelView<ConsolePanel> panel, InstallData installData, Prompt prompt) 
	{
		super(panel, installData, prompt);
		this.prompt = prompt;
		this.installData = installData;
		try
		{
			// Pack labels come from packsLang.xml when that resource exists; otherwise the general
			// installer messages are used instead.
			messages = installData.getMessages().newMessages("packsLang.xml");
		} 
		catch (ResourceNotFoundException exception)
		{
			// use defaults
			messages = installData.getMessages();
		}
	}

	/**
	 * Runs this panel.
	 *
	 * @param installData
	 *                the installation data
	 * @param console
	 *                the console
	 * @return {@code true} if the panel ran to completion, otherwise
	 *         {@code false}
	 */
	@Override
	public boolean run(InstallData installData, Console console) 
	{
		printHeadLine(installData, console);
		out(Prompt.Type.INFORMATION, installData.getMessages().get("PacksPanel.info"));
		out(Prompt.Type.INFORMATION, "");
		// Recreated on each run so packs from an earlier pass are not counted twice; the earlier
		// choice survives only as the default answers drawHelper reads from installData.
		selectedPacks = new LinkedList<>();
		computePacks(installData.getAvailablePacks());
		for (String key : names.keySet()) 
		{
			drawHelper(key);
		}
		// The new list replaces the stored selection even when it is empty, before the empty check
		// offers a rerun.
		installData.setSelectedPacks(selectedPacks);
		if (selectedPacks.isEmpty()) 
		{
			out(Prompt.Type.WARNING, "You have not selected any packs!");
			return promptRerunPanel(installData, console);
		}
		// Print the names of the selected packs
		List<String> packNames = new ArrayList<>();
		for (Pack pack : selectedPacks) 
		{
			packNames.add(pack.getName());
		}
		String result = packNames.stream().collect(Collectors.joining(", ", "[", "]"));
		System.out.println("Selected Packs  " + result);
		return promptEndPanel(installData, console);
	}

	private void out(Prompt.Type type, String message) {
		prompt.message(type, message);
	}

	private void drawHelper(String pack)
	{
		Pack p = names.get(pack);
		String packName = PackHelper.getPackName(p, messages);
		// Eligibility is checked by pack name against the current variables; a pack that fails is
		// neither shown nor selected.
		if (installData.getRules().canInstallPack(pack, installData.getVariables()))
		{
			if (p.isRequired()) 
			{
				// A hidden required pack is still selected, just without any output.
				if (!p.isHidden()) 
				{
					out(Prompt.Type.INFORMATION, "  [x] Pack '" + packName + "' required");
				}
				selectedPacks.add(p);
			}
			else
			{
				// The default answer follows the stored selection: an already selected pack shows
				// [x] and defaults to YES, otherwise [ ] and NO.
				boolean contained = installData.getSelectedPacks().contains(p);
				String cbView = contained ? "x" : " ";
				if (askUser("  [" + cbView + "] Include optional pack '" + packName + "'",
						contained ? Prompt.Option.YES : Prompt.Option.NO)) 
				{
					selectedPacks.add(p);
				}
			}
		}
	}

	private boolean askUser(String message, Prompt.Option defaultOption)	
	{
		return Prompt.Option.YES == prompt.confirm(Prompt.Type.QUESTION, message, Prompt.Options.YES_NO, defaultOption);
	}

	private void computePacks(List<Pack> packs) 
	{
		// Insertion order keeps the questions in available-pack order; if two packs share a name,
		// the later one replaces the earlier but keeps its position.
		names = new LinkedHashMap<>();
		for (Pack pack : packs) 
		{
			names.put(pack.getName(), pack);
		}
	}

}
