/*
 * Builds the address suggestions for a chosen address and collects them in results when run() is
 * called. For a BaseAddress2 it asks Session for the address details and converts them with
 * toResultList. For a place with a linked building, when includeBuilding is set, it also appends
 * resolved building suggestions. When nothing comes back for a non-place address, it falls back to
 * addDefaultEntrances. Any other request, null included, gets only the default entrance list, with
 * no candidate. results only ever grows, so a second run() appends to the same list.
 */
package lime.taxi.key.lib.service.task;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.ngui.address.AbstractAddress;
import lime.taxi.key.lib.ngui.address.BaseAddress2;
import lime.taxi.key.lib.ngui.address.BuildingAddress;
import lime.taxi.key.lib.ngui.address.PlaceAddress;
import lime.taxi.key.lib.ngui.address.item.AddressSuggestion;
import lime.taxi.key.lib.ngui.address.item.BaseSuggestion;
import lime.taxi.key.lib.ngui.address.item.RespAddressSuggestion;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqAddressInfoList;
import lime.taxi.taxiclient.webAPIv2.ParamReqSuggestAdrDetail;
import lime.taxi.taxiclient.webAPIv2.ParamShortAddressInfo;
import lime.taxi.taxiclient.webAPIv2.RespAddressInfo;

public class AddressSuggestTask implements Runnable
{
    /** Запрос на саджест. Заполняется снаружи */
    public final AbstractAddress requset;
    /**
     * Включать ли в выдачу строения, если запрос - адрес места
     */
    private boolean includeBuilding;
    /** ответ на запрос по сагджесту строится внутри */
    public List<BaseSuggestion> results = new ArrayList<BaseSuggestion>();

    /**
     * create.
     * @param request Запрос
     */
    public AddressSuggestTask(AbstractAddress request, Boolean includeBuilding)
    {
        // includeBuilding is unboxed on assignment, so passing a null Boolean throws
        // NullPointerException here.
        this.requset  = request;
        this.includeBuilding = includeBuilding;
    }

    @Override
    public void run()
    {
        // Only BaseAddress2 requests carry the info (type, idx, buildingId) that the server
        // lookups below need.
        if (requset instanceof BaseAddress2) {
            // сначала делаем саджест для самого адресса
            final BaseAddress2 address = (BaseAddress2) requset;
            ParamReqSuggestAdrDetail reqSuggestAdrDetail = new ParamReqSuggestAdrDetail();
            reqSuggestAdrDetail.setAuthrec(Session.getInstance().getSettings().getAuthRec());
            reqSuggestAdrDetail.setType(address.getInfo().getType());
            reqSuggestAdrDetail.setIdx(address.getInfo().getIdx());
            // Detail results are added first, so the candidate loop right after touches only them;
            // building suggestions appended later get no candidate.
            results.addAll(toResultList(Session.getInstance().getAddressDetails(reqSuggestAdrDetail)));
            for (BaseSuggestion suggestion : results) {
                if (suggestion instanceof AddressSuggestion) {
                    ((AddressSuggestion) suggestion).setCandidate(address);
                }
            }
            // The building lookup needs all three conditions: a PlaceAddress, a nonzero buildingId
            // and includeBuilding set.
            if ((address instanceof PlaceAddress) && address.getInfo().getBuildingId()!=0 && includeBuilding) {
                // включаем в выдачу еще и адрес дома, соответствующий улице
                // выбираем информацию по дому
                reqSuggestAdrDetail.setType("building");
                // The same request object is reused, so its auth record stays and only the type
                // and idx change.
                reqSuggestAdrDetail.setIdx(address.getInfo().getBuildingId());
                List<BaseSuggestion> buildingSuggestions = toResultList(Session.getInstance().getAddressDetails(reqSuggestAdrDetail));
                // An empty building reply skips the extra info request, and appending the empty
                // list afterwards adds nothing.
                if (buildingSuggestions.size() > 0) {
                    // улица имеет строения
                    // получаем информацию о самом строении
                    final ParamReqAddressInfoList listreq = new ParamReqAddressInfoList();
                    // The info request names the building by the idx and type that were just set
                    // on the detail request.
                    listreq.getAddressInfoList().add(new ParamShortAddressInfo(reqSuggestAdrDetail.getIdx(), reqSuggestAdrDetail.getType()));
                    listreq.setAuthRec(Session.getInstance().getSettings().getAuthRec());
                     // Only the first entry of the returned address list is used as the building's
                     // full address.
                     RespAddressInfo adrInfo = Session.getInstance().getAddressInfo(listreq).getAdrlist().get(0);
                    // выделяем подсказки и назначаем им полные адреса
                    for (BaseSuggestion suggestion : buildingSuggestions) {
                        if (suggestion instanceof AddressSuggestion) {
                            AddressSuggestion addressSuggestion = (AddressSuggestion) suggestion;
                            addressSuggestion.setSelected(true);     // предвыделяем текст
                            // Each text-only suggestion gets its own address built from the shared
                            // building info plus the suggestion's text; the cast relies on the
                            // factory returning a BuildingAddress for this info.
                            addressSuggestion.setResolvedAddress((BuildingAddress) BaseAddress2.AddressFactory.create(adrInfo, addressSuggestion.getText()));
                        }
                    }
                }
                results.addAll(buildingSuggestions);
            }
            // Place addresses never fall back to entrances, so an empty reply for a place leaves
            // results empty.
            if (results.isEmpty() && (!(requset instanceof PlaceAddress))) {
                // можно попробовать уточнить выбором подъезда
                addDefaultEntrances(address);
            }
        } else {
            // кандидат не определен
            addDefaultEntrances(null);
        }
    }

    /**
     * trans.
     * @param respAddressInfoList List
     * @return List
     */
    private List<BaseSuggestion> toResultList(List<RespAddressInfo> respAddressInfoList)
    {
        // Maps each server record by its type. Records of type "detailbuilding" or "detailplace"
        // become a plain AddressSuggestion holding the record's first line. Any other record is
        // wrapped whole in a RespAddressSuggestion. An empty input list gives an empty result.
        List<BaseSuggestion> suggestions = new ArrayList<BaseSuggestion>();

        for (RespAddressInfo respAddressInfo : respAddressInfoList) {
            if (!(respAddressInfo.getType().equals("detailbuilding") ||
                  respAddressInfo.getType().equals("detailplace"))) {
                suggestions.add(new RespAddressSuggestion(respAddressInfo, null));
            } else {
                suggestions.add(new AddressSuggestion(respAddressInfo.getFirstLine()));
            }
        }
        return suggestions;
    }

    /**
     * add d.
     * @param address Адрес
     */
    private void addDefaultEntrances(BaseAddress2 address)
    {
        // Seven fixed suggestions, five numbered entrances followed by two others, are appended
        // after whatever results already holds. With a null address they get no candidate.
        List<AddressSuggestion> list = new ArrayList<AddressSuggestion>();
        list.add(new AddressSuggestion("подъезд 1"));
        list.add(new AddressSuggestion("подъезд 2"));
        list.add(new AddressSuggestion("подъезд 3"));
        list.add(new AddressSuggestion("подъезд 4"));
        list.add(new AddressSuggestion("подъезд 5"));
        list.add(new AddressSuggestion("к шлагбауму"));
        list.add(new AddressSuggestion("частный дом"));
        if (address != null) {
            for (AddressSuggestion suggestion : list) {
                suggestion.setCandidate(address);
            }
        }
        results.addAll(list);
    }
}
